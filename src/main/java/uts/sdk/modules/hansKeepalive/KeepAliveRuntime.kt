/*
 * Tracks the keep-alive service lifecycle in one shared state machine and publishes it to
 * listeners. Each synchronized mark method stamps the machine with the current time, may record
 * lifecycle events, records a process-state summary and then pushes fresh state JSON to the state
 * listener. stateJson merges the machine snapshot with the stored desired-running flag, the stored
 * config and live system queries for notification permission, channel state and battery
 * optimization. Both listeners run on the main looper, directly when already there and through a
 * posted Handler otherwise, and any exception they throw is only logged.
 */
package uts.sdk.modules.hansKeepalive

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import org.json.JSONObject

object KeepAliveRuntime {
  private const val TAG = "hans-keepalive"

  /**
   * State changes go through the mark methods, which hold this object's lock; stateJson and
   * isServiceAlive read snapshots without taking it.
   */
  private val stateMachine = KeepAliveStateMachine()

  /**
   * Last application context seen by rememberContext; emit uses it as its default, and it is
   * volatile so writes from any thread are visible.
   */
  @Volatile
  private var appContext: Context? = null

  /**
   * Receives the full state JSON, while eventListener receives one event JSON per recorded event.
   */
  @Volatile
  private var listener: ((String) -> Unit)? = null

  @Volatile
  private var eventListener: ((String) -> Unit)? = null

  @Volatile
  private var logEnabled = false

  fun setLogEnabled(enabled: Boolean) {
    logEnabled = enabled
  }

  fun isLogEnabled(): Boolean = logEnabled

  /**
   * A non-null callback is primed at once with the current state, so it does not wait for the next
   * transition; passing null unregisters without emitting anything.
   */
  fun setListener(context: Context, callback: ((String) -> Unit)?) {
    rememberContext(context)
    listener = callback
    if (callback != null) {
      emit(context)
    }
  }

  /**
   * Not primed, so only events recorded after registration reach it.
   */
  fun setEventListener(context: Context, callback: ((String) -> Unit)?) {
    rememberContext(context)
    eventListener = callback
  }

  @Synchronized
  fun markStarting(context: Context) {
    rememberContext(context)
    stateMachine.markStarting(System.currentTimeMillis())
    recordEvent(context, "serviceStarting")
    recordProcessStateSummary(context)
    emit(context)
  }

  @Synchronized
  fun markRunning(
    context: Context,
    wakeHeld: Boolean,
    wakeAcquiredAt: Long?,
    wakeTimeoutAt: Long?,
    wifiHeld: Boolean,
    wifiAcquiredAt: Long?,
    wifiTimeoutAt: Long?
  ) {
    rememberContext(context)
    // The alive flag is read before the update, so "serviceRunning" is recorded only on a
    // transition from not-alive; repeated calls while alive just refresh lock state and emit.
    val wasServiceAlive = stateMachine.snapshot().serviceAlive
    stateMachine.markRunning(
      wakeHeld,
      wakeAcquiredAt,
      wakeTimeoutAt,
      wifiHeld,
      wifiAcquiredAt,
      wifiTimeoutAt,
      System.currentTimeMillis()
    )
    if (!wasServiceAlive) {
      recordEvent(context, "serviceRunning")
    }
    recordProcessStateSummary(context)
    emit(context)
  }

  @Synchronized
  fun markStopping(context: Context) {
    rememberContext(context)
    stateMachine.markStopping(System.currentTimeMillis())
    recordEvent(context, "serviceStopping")
    recordProcessStateSummary(context)
    emit(context)
  }

  @Synchronized
  fun markStopped(context: Context) {
    rememberContext(context)
    stateMachine.markStopped(System.currentTimeMillis())
    recordEvent(context, "serviceStopped")
    recordProcessStateSummary(context)
    emit(context)
  }

  @Synchronized
  fun markFailed(context: Context, code: Int, message: String) {
    rememberContext(context)
    stateMachine.markFailed(code, message, System.currentTimeMillis())
    // The message becomes the event detail and the code its errorCode; markOperationFailed below
    // does the same under a different event type.
    recordEvent(context, "serviceFailed", message, code)
    recordProcessStateSummary(context)
    emit(context)
  }

  @Synchronized
  fun markOperationFailed(context: Context, code: Int, message: String) {
    rememberContext(context)
    stateMachine.markOperationFailed(code, message, System.currentTimeMillis())
    recordEvent(context, "operationFailed", message, code)
    recordProcessStateSummary(context)
    emit(context)
  }

  @Synchronized
  fun markServiceDestroyed(context: Context, restartDesired: Boolean) {
    rememberContext(context)
    // The prior status decides whether a destroy without restart also logs "serviceStopped" first.
    // For example, a destroy from "running" with restartDesired false records serviceStopped and
    // then serviceDestroyed, while a destroy from "failed" records only serviceDestroyed.
    val previousStatus = stateMachine.snapshot().status
    stateMachine.markServiceDestroyed(restartDesired, System.currentTimeMillis())
    if (!restartDesired && previousStatus != "stopped" && previousStatus != "failed") {
      recordEvent(context, "serviceStopped")
    }
    // The detail is "restartDesired" only when a restart is wanted, and null otherwise.
    recordEvent(context, "serviceDestroyed", if (restartDesired) "restartDesired" else null)
    recordProcessStateSummary(context)
    emit(context)
  }

  /**
   * The status comes from effectiveStatus, using the stored desired-running flag rather than the
   * raw snapshot status. Missing timestamps become JSON null so every key is always present, and
   * now is taken once so both held durations share the same instant.
   */
  fun stateJson(context: Context): String {
    rememberContext(context)
    val appContext = context.applicationContext
    val desiredRunning = KeepAliveStore.isDesiredRunning(appContext)
    val snapshot = stateMachine.snapshot()
    val now = System.currentTimeMillis()
    val status = stateMachine.effectiveStatus(desiredRunning)
    val config = KeepAliveStore.loadConfig(appContext)
    return JSONObject()
      .put("status", status)
      .put("serviceAlive", snapshot.serviceAlive)
      .put("desiredRunning", desiredRunning)
      .put("wakeLockHeld", snapshot.wakeLockHeld)
      .put("wakeLockAcquiredAt", snapshot.wakeLockAcquiredAt ?: JSONObject.NULL)
      .put("wakeLockTimeoutAt", snapshot.wakeLockTimeoutAt ?: JSONObject.NULL)
      .put("wakeLockHeldDurationMs", heldDuration(snapshot.wakeLockHeld, snapshot.wakeLockAcquiredAt, now))
      .put("wifiLockHeld", snapshot.wifiLockHeld)
      .put("wifiLockAcquiredAt", snapshot.wifiLockAcquiredAt ?: JSONObject.NULL)
      .put("wifiLockTimeoutAt", snapshot.wifiLockTimeoutAt ?: JSONObject.NULL)
      .put("wifiLockHeldDurationMs", heldDuration(snapshot.wifiLockHeld, snapshot.wifiLockAcquiredAt, now))
      .put("notificationPermission", notificationPermissionStatus(appContext))
      .put("notificationPermissionDeclared", isPermissionDeclared(appContext, Manifest.permission.POST_NOTIFICATIONS))
      .put("notificationsEnabled", areNotificationsEnabled(appContext))
      .put("ignoringBatteryOptimizations", isIgnoringBatteryOptimizations(appContext))
      .put("foregroundServiceType", "specialUse")
      .put("updatedAt", snapshot.updatedAt)
      .put("notificationChannelEnabled", isNotificationChannelEnabled(appContext, config.channelId) ?: JSONObject.NULL)
      .put("startedAt", snapshot.startedAt ?: JSONObject.NULL)
      .put("lastErrorCode", snapshot.lastErrorCode ?: JSONObject.NULL)
      .put("lastError", snapshot.lastError ?: JSONObject.NULL)
      .toString()
  }

  fun notificationPermissionJson(context: Context): String {
    val appContext = context.applicationContext
    val config = KeepAliveStore.loadConfig(appContext)
    val status = notificationPermissionStatus(appContext)
    // doNotAskAgain is looked up only for a "denied" status and is JSON null otherwise; "required"
    // is true from API 33 (TIRAMISU) on.
    val doNotAskAgain = if (status == "denied") {
      KeepAliveStore.notificationPermissionDoNotAskAgain(appContext)
    } else {
      null
    }
    return JSONObject()
      .put("status", status)
      .put("required", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      .put("declared", isPermissionDeclared(appContext, Manifest.permission.POST_NOTIFICATIONS))
      .put("notificationsEnabled", areNotificationsEnabled(appContext))
      .put("channelEnabled", isNotificationChannelEnabled(appContext, config.channelId) ?: JSONObject.NULL)
      .put("doNotAskAgain", doNotAskAgain ?: JSONObject.NULL)
      .toString()
  }

  /**
   * Checks the manifest's requested permissions; a null list or any failure during the package
   * lookup yields false.
   */
  fun isPermissionDeclared(context: Context, permission: String): Boolean {
    return try {
      val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      info.requestedPermissions?.contains(permission) == true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * A missing PowerManager or any exception yields false.
   */
  fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    return try {
      powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    } catch (_: Throwable) {
      false
    }
  }

  fun log(message: String) {
    if (logEnabled) {
      Log.d(TAG, message)
    }
  }

  /**
   * When persisting fails, the fallback event's id and timestamp come from two separate clock
   * reads, and its detail is cut to 240 characters.
   */
  fun recordEvent(context: Context, type: String, detail: String? = null, errorCode: Int? = null) {
    rememberContext(context)
    val event = try {
      KeepAliveEventStore.append(context.applicationContext, type, detail, errorCode)
    } catch (error: Throwable) {
      log("persist event failed: ${error.message ?: error}")
      // Fall back to an in-memory event so listeners still get notified.
      KeepAliveNativeEvent(
        id = "unpersisted-${System.currentTimeMillis()}",
        type = type,
        timestamp = System.currentTimeMillis(),
        detail = detail?.take(240),
        errorCode = errorCode
      )
    }
    emitEvent(event)
  }

  internal fun emitEvent(event: KeepAliveNativeEvent) {
    // Without an event listener nothing is serialized; otherwise the payload is built on the
    // calling thread before any posting.
    val callback = eventListener ?: return
    val payload = event.toJson(true).toString()
    // On the main thread the callback runs at once; from other threads it is posted, so it runs
    // later, in posting order.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      invokeEventListener(callback, payload)
      return
    }
    Handler(Looper.getMainLooper()).post {
      invokeEventListener(callback, payload)
    }
  }

  fun isServiceAlive(): Boolean = stateMachine.snapshot().serviceAlive

  /**
   * Below API 33 the result is "notRequired". An undeclared permission is "denied" even if never
   * requested, since it cannot be granted. Past that, it is "granted" or, if not granted, "denied"
   * once a request was recorded and "notDetermined" before that.
   */
  private fun notificationPermissionStatus(context: Context): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return "notRequired"
    }
    if (!isPermissionDeclared(context, Manifest.permission.POST_NOTIFICATIONS)) {
      return "denied"
    }
    if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      return "granted"
    }
    return if (KeepAliveStore.wasNotificationPermissionRequested(context)) "denied" else "notDetermined"
  }

  /**
   * A missing NotificationManager or any exception yields false.
   */
  private fun areNotificationsEnabled(context: Context): Boolean {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    return try {
      manager?.areNotificationsEnabled() == true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Returns null when the manager is missing, the channel does not exist or a call throws, and
   * false only for a channel set to IMPORTANCE_NONE.
   */
  private fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean? {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    return try {
      val channel = manager?.getNotificationChannel(channelId) ?: return null
      channel.importance != NotificationManager.IMPORTANCE_NONE
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Called from the mark, listener, stateJson and recordEvent paths, so the cached context and the
   * visibility monitor registration are refreshed on each of those calls; a context that is not an
   * Application skips the registration.
   */
  private fun rememberContext(context: Context) {
    val applicationContext = context.applicationContext
    appContext = applicationContext
    (applicationContext as? Application)?.let(KeepAliveAppVisibilityMonitor::ensureRegistered)
  }

  private fun recordProcessStateSummary(context: Context) {
    // If reading the desired-running flag throws, the summary is skipped silently and the caller
    // continues.
    val desiredRunning = try {
      KeepAliveStore.isDesiredRunning(context.applicationContext)
    } catch (_: Throwable) {
      return
    }
    KeepAliveProcessStateSummaryRecorder.record(
      context.applicationContext,
      stateMachine.snapshot(),
      desiredRunning
    )
  }

  /**
   * For example, acquisition at 1000 and now at 4500 gives 3500; a clock moving backwards clamps
   * to 0, and a lock that is not held or has no acquisition time gives JSON null.
   */
  private fun heldDuration(held: Boolean, acquiredAt: Long?, now: Long): Any {
    return if (held && acquiredAt != null) {
      (now - acquiredAt).coerceAtLeast(0L)
    } else {
      JSONObject.NULL
    }
  }

  /**
   * The default argument uses the cached context; with no context or no listener it returns before
   * building JSON, and when called from a mark method the payload is built while the lock is held.
   */
  private fun emit(context: Context? = appContext) {
    val appContext = context?.applicationContext ?: return
    val callback = listener ?: return
    val payload = stateJson(appContext)
    if (Looper.myLooper() == Looper.getMainLooper()) {
      invokeListener(callback, payload)
      return
    }
    Handler(Looper.getMainLooper()).post {
      invokeListener(callback, payload)
    }
  }

  /**
   * Swallowing the exception keeps a failing listener from breaking the mark method that called it
   * or the posted main-thread runnable.
   */
  private fun invokeListener(callback: (String) -> Unit, payload: String) {
    try {
      callback(payload)
    } catch (error: Throwable) {
      log("state listener failed: ${error.message ?: error}")
    }
  }

  private fun invokeEventListener(callback: (String) -> Unit, payload: String) {
    try {
      callback(payload)
    } catch (error: Throwable) {
      log("event listener failed: ${error.message ?: error}")
    }
  }
}
