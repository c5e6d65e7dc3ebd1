/*
 * Pairs a required target string with a required destination string, both tagged @JsonNotNull.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenSystemSettingsResult(
    @JsonNotNull
    open var target: String,
    @JsonNotNull
    open var destination: String
) : UTSObject() {
}
