package habit.color

import java.util.UUID

object UuidGenerator {
    // A fresh random UUID each call, used as a new check-in's uid.
    fun generate(): UUID = UUID.randomUUID()
}
