/*
 * Holds a habit's id, name and order, with a labelled toString.
 */
package habit.color

data class HabitInfo(val id: String, val name: String, val order: Int) {
    override fun toString(): String {
        return "ConfigHabitInfo(id=$id, name=$name, order=$order)"
    }
}
