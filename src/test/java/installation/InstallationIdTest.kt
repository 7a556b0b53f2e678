/*
 * Checks that InstallationId's toString prints under the FirebaseInstallationId label with its fid
 * and authToken.
 */
package installation

import org.junit.Assert.assertEquals
import org.junit.Test

class InstallationIdTest {
    @Test
    fun printsUnderTheFirebaseLabel() {
        assertEquals("FirebaseInstallationId(fid=f1, authToken=null)", InstallationId("f1", null).toString())
    }
}
