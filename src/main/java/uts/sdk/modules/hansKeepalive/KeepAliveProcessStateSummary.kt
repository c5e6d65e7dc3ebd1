/*
 * Holds a process state summary as a UTS object: version, status text, desired-running and lock
 * flags, and update time, each marked non-null for JSON.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class KeepAliveProcessStateSummary(
    @JsonNotNull
    var version: Number,

    @JsonNotNull
    var status: String,

    @JsonNotNull
    var desiredRunning: Boolean = false,

    @JsonNotNull
    var wakeLockHeld: Boolean = false,

    @JsonNotNull
    var wifiLockHeld: Boolean = false,

    @JsonNotNull
    var updatedAt: Number
) : UTSObject()
