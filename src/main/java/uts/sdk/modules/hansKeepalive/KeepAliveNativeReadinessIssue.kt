/*
 * Immutable issue entry holding a code, severity, action text and integer penalty.
 */
package uts.sdk.modules.hansKeepalive

data class KeepAliveNativeReadinessIssue(
	val code: String,
	val severity: String,
	val action: String,
	val penalty: Int
)
