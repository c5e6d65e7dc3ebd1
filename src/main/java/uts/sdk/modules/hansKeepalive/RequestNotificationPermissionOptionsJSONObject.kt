/*
 * Gives the same three callbacks as untyped UTSCallback fields on a UTSJSONObject, each null until
 * assigned.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("DEPRECATION", "UNCHECKED_CAST")
open class RequestNotificationPermissionOptionsJSONObject : UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
