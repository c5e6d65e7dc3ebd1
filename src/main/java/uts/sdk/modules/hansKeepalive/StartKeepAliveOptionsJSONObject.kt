/*
 * Holds the start options as a JSON-style object: optional notification, wake-lock and Wi-Fi-lock
 * settings, a process-state flag, and untyped success, fail and complete callbacks.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartKeepAliveOptionsJSONObject : UTSJSONObject() {
    var notification: KeepAliveNotificationOptions? = null
    var wakeLockEnabled: Boolean? = null
    var wakeLockTimeoutMs: Number? = null
    var wifiLockEnabled: Boolean? = null
    var wifiLockTimeoutMs: Number? = null
    var processStateSummaryEnabled: Boolean? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
