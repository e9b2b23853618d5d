/*
 * Contract for requesting a permission and answering the given channel result.
 */
package device.configuration

import android.app.Activity
import io.flutter.plugin.common.MethodChannel

interface PermissionService {
    fun requestPermission(activity: Activity, sendResult: MethodChannel.Result)
}
