// Stand-in for the Flutter engine (not served by any registry): the activity that the engine runs in, and the
// engine's side that hands the activity's permission results to the plug-ins' listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

/**
 * Here onRequestPermissionsResult stops at the first listener that returns true, unlike Flutter's
 * binding, which calls every listener.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.remove(listener)
    }

    /** Engine's side: the activity's onRequestPermissionsResult, handed on until a listener handles it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        listeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
