/*
 * Update options in JSON-object form, with untyped UTSCallback callbacks.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UpdateKeepAliveNotificationOptionsJSONObject : UTSJSONObject() {
    /**
     * Because this is lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notification: KeepAliveNotificationOptions
    var clearClickPayload: Boolean? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
