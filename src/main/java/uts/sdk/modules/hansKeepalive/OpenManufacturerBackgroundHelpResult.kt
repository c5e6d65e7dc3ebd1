/*
 * Groups five required, non-null strings about a device and a help page; each is tagged
 * @JsonNotNull and has no default.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenManufacturerBackgroundHelpResult(
    @JsonNotNull
    open var manufacturer: String,
    @JsonNotNull
    open var brand: String,
    @JsonNotNull
    open var family: String,
    @JsonNotNull
    open var source: String,
    @JsonNotNull
    open var url: String
) : UTSObject() {
}
