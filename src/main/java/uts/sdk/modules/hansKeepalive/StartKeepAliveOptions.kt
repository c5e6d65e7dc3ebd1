/*
 * Bundles optional keep-alive settings, namely notification options, wake-lock and Wi-Fi-lock
 * switches with timeouts, and a process-state-summary switch, along with three callbacks.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSObject

/**
 * Every field is nullable and null by default, so an unset option stays distinct from false or
 * zero; timeouts are typed Number.
 */
open class StartKeepAliveOptions(
    open var notification: KeepAliveNotificationOptions? = null,
    open var wakeLockEnabled: Boolean? = null,
    open var wakeLockTimeoutMs: Number? = null,
    open var wifiLockEnabled: Boolean? = null,
    open var wifiLockTimeoutMs: Number? = null,
    open var processStateSummaryEnabled: Boolean? = null,
    open var success: ((KeepAliveState) -> Unit)? = null,
    open var fail: ((KeepAliveFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
