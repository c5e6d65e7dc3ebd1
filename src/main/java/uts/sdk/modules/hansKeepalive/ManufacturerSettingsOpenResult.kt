/*
 * Reports the requested target, the opened target, its destination, and whether a fallback was
 * used.
 */
package uts.sdk.modules.hansKeepalive

internal data class ManufacturerSettingsOpenResult(
    val requestedTarget: String,
    val openedTarget: String,
    val destination: String,
    val fallbackUsed: Boolean,
)
