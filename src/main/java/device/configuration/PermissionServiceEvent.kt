/*
 * Carries a permission request's code and grant results from MethodCallRouter to subscribers.
 * equals and hashCode are written by hand because a data class compares IntArray by reference,
 * while these compare the array contents.
 */
package device.configuration

data class PermissionServiceEvent(
    private val requestCode: Int,
    val grantResults: IntArray,
) {
    companion object {
        /**
         * Request code that the router recognises as this plugin's own in
         * onRequestPermissionsResult.
         */
        const val PERMISSION_CODE = 101
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PermissionServiceEvent

        if (requestCode != other.requestCode) return false
        if (!grantResults.contentEquals(other.grantResults)) return false

        return true
    }

    override fun hashCode(): Int {
        return requestCode * 31 + grantResults.contentHashCode()
    }
}
