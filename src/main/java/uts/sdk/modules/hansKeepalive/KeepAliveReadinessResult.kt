/*
 * Holds the readiness verdict, its score and the issues found.
 */
package uts.sdk.modules.hansKeepalive

data class KeepAliveReadinessResult(
  val ready: Boolean,
  val score: Int,
  val issues: List<KeepAliveNativeReadinessIssue>
)
