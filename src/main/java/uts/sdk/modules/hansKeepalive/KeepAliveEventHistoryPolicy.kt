/*
 * Clamps requested history limits into 1..50; for example, 0 becomes 1 and 200 becomes 50.
 */
package uts.sdk.modules.hansKeepalive

internal object KeepAliveEventHistoryPolicy {
  const val MAX_EVENTS = 50

  fun normalizeLimit(limit: Int): Int {
    return limit.coerceIn(1, MAX_EVENTS)
  }
}
