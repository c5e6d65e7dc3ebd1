/*
 * Adds an optional target string to three callbacks, which take a settings result, a KeepAliveFail
 * or any value.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSObject

open class OpenManufacturerBackgroundSettingsOptions(
    open var target: String? = null,
    open var success: ((OpenManufacturerBackgroundSettingsResult) -> Unit)? = null,
    open var fail: ((KeepAliveFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
