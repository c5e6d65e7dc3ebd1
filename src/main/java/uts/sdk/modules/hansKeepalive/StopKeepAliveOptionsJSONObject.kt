/*
 * Stop options in JSON-object form, where success, fail and complete are untyped, nullable
 * UTSCallback values.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StopKeepAliveOptionsJSONObject : UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
