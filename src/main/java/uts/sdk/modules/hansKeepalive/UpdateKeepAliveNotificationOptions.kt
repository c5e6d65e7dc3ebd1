/*
 * Holds the options for updating the notification, with typed callbacks. The notification is a
 * non-null constructor parameter, while clearClickPayload and all three callbacks default to null.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UpdateKeepAliveNotificationOptions(
    @JsonNotNull
    var notification: KeepAliveNotificationOptions,
    var clearClickPayload: Boolean? = null,
    var success: ((res: KeepAliveState) -> Unit)? = null,
    var fail: ((err: KeepAliveFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
