/*
 * The three orientation modes that DeviceActionsImpl maps Dart-side orientation names onto.
 */
package device.configuration

enum class Orientation {
    Landscape,
    Portrait,
    All
}
