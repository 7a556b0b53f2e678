/*
 * Pairs an optional installation id with an optional auth token.
 */
package installation

data class InstallationId(
    val fid: String?,
    val authToken: String?,
) {
    override fun toString(): String {
        return "FirebaseInstallationId(fid=$fid, authToken=$authToken)"
    }
}
