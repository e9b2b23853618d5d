// Stand-in for the Flutter engine (not served by any registry): the members that the plug-ins call.
package io.flutter.plugin.common

/** A call on a channel: the method name and its arguments, a single value or a map. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?

    /** The value under key when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    override fun toString(): String = if (arguments == null) method else "$method($arguments)"
}
