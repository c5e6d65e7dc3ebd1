/*
 * Describes a settings-page attempt with device fields, a support level, the requested and opened
 * targets, a destination and a fallback flag.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * fallbackUsed is the only property with a default, false, so it can be omitted; every string must
 * be supplied.
 */
open class OpenManufacturerBackgroundSettingsResult(
    @JsonNotNull
    open var manufacturer: String,
    @JsonNotNull
    open var brand: String,
    @JsonNotNull
    open var family: String,
    @JsonNotNull
    open var supportLevel: String,
    @JsonNotNull
    open var requestedTarget: String,
    @JsonNotNull
    open var openedTarget: String,
    @JsonNotNull
    open var destination: String,
    @JsonNotNull
    open var fallbackUsed: Boolean = false
) : UTSObject() {
}
