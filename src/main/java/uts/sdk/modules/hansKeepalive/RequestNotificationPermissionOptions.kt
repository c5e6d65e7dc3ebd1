/*
 * Holds three optional callbacks, null by default, for a NotificationPermissionResult, a
 * KeepAliveFail or any value.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSObject

open class RequestNotificationPermissionOptions(
    open var success: ((NotificationPermissionResult) -> Unit)? = null,
    open var fail: ((KeepAliveFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
