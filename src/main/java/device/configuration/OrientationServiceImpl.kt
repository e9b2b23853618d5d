/*
 * Applies an Orientation by setting the activity's requestedOrientation to fixed landscape, fixed
 * portrait, or unspecified, which leaves the choice to the system.
 */
package device.configuration

import android.app.Activity
import android.content.pm.ActivityInfo

class OrientationServiceImpl: OrientationService {
    override fun setOrientation(activity: Activity, orientation: Orientation) {
        when (orientation) {
            Orientation.Landscape -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            Orientation.Portrait -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            Orientation.All -> {
                // UNSPECIFIED removes any earlier lock rather than forcing a direction.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
}
