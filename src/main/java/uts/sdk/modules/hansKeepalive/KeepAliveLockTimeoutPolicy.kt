/*
 * Checks optional lock timeouts and turns them into absolute deadlines; null means no timeout, so
 * no deadline and never expired.
 */
package uts.sdk.modules.hansKeepalive

internal object KeepAliveLockTimeoutPolicy {
  const val MIN_TIMEOUT_MS = 1_000L
  const val MAX_TIMEOUT_MS = 7L * 24L * 60L * 60L * 1000L

  fun validate(value: Long?, name: String): Long? {
    if (value == null) return null
    // Both bounds are inclusive, so 1000 ms passes.
    require(value in MIN_TIMEOUT_MS..MAX_TIMEOUT_MS) {
      "$name must be between $MIN_TIMEOUT_MS and $MAX_TIMEOUT_MS milliseconds"
    }
    return value
  }

  fun deadline(acquiredAt: Long, timeoutMs: Long?): Long? {
    return if (timeoutMs == null) null else acquiredAt + timeoutMs
  }

  fun hasExpired(now: Long, deadline: Long?): Boolean {
    // Expires at the deadline itself: acquired at 1000 with a 1000 ms timeout, it has expired at
    // 2000.
    return deadline != null && now >= deadline
  }
}
