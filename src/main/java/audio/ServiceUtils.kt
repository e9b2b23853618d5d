/*
 * Reports whether a service of the given class is listed among the ActivityManager's running
 * services, matching by class name.
 */
package audio

import android.app.ActivityManager
import android.content.Context

fun <T> Context.isServiceRunning(serviceClass: Class<T>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager
        .getRunningServices(Int.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}
