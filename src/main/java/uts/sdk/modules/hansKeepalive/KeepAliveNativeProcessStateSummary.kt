/*
 * Immutable snapshot of a status string, desired-running flag, held wake and Wi-Fi lock flags, and
 * update time.
 */
package uts.sdk.modules.hansKeepalive

data class KeepAliveNativeProcessStateSummary(
	val version: Int,
	val status: String,
	val desiredRunning: Boolean,
	val wakeLockHeld: Boolean,
	val wifiLockHeld: Boolean,
	val updatedAt: Long
)
