/*
 * Tracks the lifecycle of a keepalive service and its wake and wifi locks as a small state machine
 * guarded by the instance monitor. Callers drive it with the mark methods, each of which stamps
 * updatedAt with the time passed in. Readers use snapshot, which copies every field under the same
 * lock, so no reader sees a half-applied transition. effectiveStatus combines that copy with the
 * caller's desiredRunning flag to produce the status to publish.
 */
package uts.sdk.modules.hansKeepalive

/**
 * Framework-independent keepalive state.
 */
public class KeepAliveStateMachine(initialUpdatedAt: Long = System.currentTimeMillis()) {
  public data class Snapshot(
    val status: String,
    val serviceAlive: Boolean,
    val wakeLockHeld: Boolean,
    val wakeLockAcquiredAt: Long?,
    val wakeLockTimeoutAt: Long?,
    val wifiLockHeld: Boolean,
    val wifiLockAcquiredAt: Long?,
    val wifiLockTimeoutAt: Long?,
    val startedAt: Long?,
    val updatedAt: Long,
    val lastErrorCode: Int?,
    val lastError: String?
  )

  /**
   * The only strings ever assigned are stopped, starting, running, stopping and failed.
   */
  private var status = "stopped"
  private var serviceAlive = false
  private var wakeLockHeld = false
  private var wakeLockAcquiredAt: Long? = null
  private var wakeLockTimeoutAt: Long? = null
  private var wifiLockHeld = false
  private var wifiLockAcquiredAt: Long? = null
  private var wifiLockTimeoutAt: Long? = null
  private var startedAt: Long? = null
  private var updatedAt = initialUpdatedAt
  private var lastErrorCode: Int? = null
  private var lastError: String? = null

  /**
   * Clears the previous error but leaves serviceAlive, the lock fields and startedAt as they were.
   */
  @Synchronized
  public fun markStarting(now: Long) {
    status = "starting"
    lastErrorCode = null
    lastError = null
    updatedAt = now
  }

  @Synchronized
  public fun markRunning(
    wakeHeld: Boolean,
    wakeAcquiredAt: Long?,
    wakeTimeoutAt: Long?,
    wifiHeld: Boolean,
    wifiAcquiredAt: Long?,
    wifiTimeoutAt: Long?,
    now: Long
  ) {
    status = "running"
    serviceAlive = true
    wakeLockHeld = wakeHeld
    // Times are kept only while the lock is held; wakeHeld false with wakeAcquiredAt 500 stores
    // null.
    wakeLockAcquiredAt = if (wakeHeld) wakeAcquiredAt else null
    wakeLockTimeoutAt = if (wakeHeld) wakeTimeoutAt else null
    wifiLockHeld = wifiHeld
    wifiLockAcquiredAt = if (wifiHeld) wifiAcquiredAt else null
    wifiLockTimeoutAt = if (wifiHeld) wifiTimeoutAt else null
    // startedAt survives repeated calls: running at now 1000 and again at 2000 keeps 1000 until a
    // stop or failure clears it.
    if (startedAt == null) {
      startedAt = now
    }
    lastErrorCode = null
    lastError = null
    updatedAt = now
  }

  /**
   * Changes only status and time, so serviceAlive and the held locks read as before until a later
   * transition.
   */
  @Synchronized
  public fun markStopping(now: Long) {
    status = "stopping"
    updatedAt = now
  }

  @Synchronized
  public fun markStopped(now: Long) {
    status = "stopped"
    serviceAlive = false
    wakeLockHeld = false
    wakeLockAcquiredAt = null
    wakeLockTimeoutAt = null
    wifiLockHeld = false
    wifiLockAcquiredAt = null
    wifiLockTimeoutAt = null
    startedAt = null
    lastErrorCode = null
    lastError = null
    updatedAt = now
  }

  /**
   * Same reset as markStopped, except that the error code and message are recorded.
   */
  @Synchronized
  public fun markFailed(code: Int, message: String, now: Long) {
    status = "failed"
    serviceAlive = false
    wakeLockHeld = false
    wakeLockAcquiredAt = null
    wakeLockTimeoutAt = null
    wifiLockHeld = false
    wifiLockAcquiredAt = null
    wifiLockTimeoutAt = null
    startedAt = null
    lastErrorCode = code
    lastError = message
    updatedAt = now
  }

  /**
   * A non-fatal control action must not turn an otherwise alive service into
   * "failed"; an alive service keeps the status "running" while the error is recorded.
   */
  @Synchronized
  public fun markOperationFailed(code: Int, message: String, now: Long) {
    // Lock fields and startedAt are left untouched, unlike markFailed.
    status = if (serviceAlive) "running" else "failed"
    lastErrorCode = code
    lastError = message
    updatedAt = now
  }

  @Synchronized
  public fun markServiceDestroyed(restartDesired: Boolean, now: Long) {
    serviceAlive = false
    wakeLockHeld = false
    wakeLockAcquiredAt = null
    wakeLockTimeoutAt = null
    wifiLockHeld = false
    wifiLockAcquiredAt = null
    wifiLockTimeoutAt = null
    // When a restart is wanted, startedAt and the last error are kept; otherwise a failed status
    // keeps its error, and any other status resets to stopped.
    if (restartDesired) {
      status = "starting"
    } else if (status != "failed") {
      status = "stopped"
      startedAt = null
      lastErrorCode = null
      lastError = null
    }
    updatedAt = now
  }

  @Synchronized
  public fun snapshot(): Snapshot = Snapshot(
    status,
    serviceAlive,
    wakeLockHeld,
    wakeLockAcquiredAt,
    wakeLockTimeoutAt,
    wifiLockHeld,
    wifiLockAcquiredAt,
    wifiLockTimeoutAt,
    startedAt,
    updatedAt,
    lastErrorCode,
    lastError
  )

  /**
   * Derive a public, non-contradictory status. A service that is genuinely alive is
   * never reported as "failed"; stale transition/error metadata is kept for diagnosis
   * without overriding the live service state.
   */
  public fun effectiveStatus(desiredRunning: Boolean): String {
    val snapshot = snapshot()
    // Checks run in order, so stopping wins even over a live service. Example: status starting,
    // serviceAlive false and desiredRunning false yield stopped.
    if (snapshot.status == "stopping") return "stopping"
    if (snapshot.serviceAlive) return "running"
    if (!desiredRunning && snapshot.status == "starting") return "stopped"
    return snapshot.status
  }
}
