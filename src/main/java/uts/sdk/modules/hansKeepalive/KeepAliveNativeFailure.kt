/*
 * Immutable value pairing an integer failure code with its message text.
 */
package uts.sdk.modules.hansKeepalive

data class KeepAliveNativeFailure(
	val code: Int,
	val message: String
)
