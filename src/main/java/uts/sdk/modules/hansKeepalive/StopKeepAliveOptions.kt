/*
 * Holds the stop options as three optional typed callbacks: success receives a KeepAliveState and
 * fail a KeepAliveFail.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSObject

open class StopKeepAliveOptions(
    var success: ((res: KeepAliveState) -> Unit)? = null,
    var fail: ((err: KeepAliveFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
