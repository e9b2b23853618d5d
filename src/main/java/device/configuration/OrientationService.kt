/*
 * Abstraction for applying an Orientation to an activity, injected into DeviceActionsImpl.
 */
package device.configuration

import android.app.Activity

interface OrientationService {
    fun setOrientation(activity: Activity, orientation: Orientation)
}
