// Stand-in for the Flutter engine (not served by any registry): the members that the plug-ins call.
package io.flutter.plugin.common

interface PluginRegistry {
    /** Returns true when it handled the result, so the engine stops looking. */
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
