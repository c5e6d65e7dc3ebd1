/*
 * Takes a one-shot snapshot of power, standby, battery, network, storage and last-exit state, and
 * serializes it to a JSON string through toJson, the only public entry point. Each private probe
 * asks one system service or sticky broadcast and catches any Throwable, falling back to false or
 * null so one failing probe does not abort the snapshot. Battery and network readings pass through
 * small private data classes. The exit record comes from an API 30 helper that scans recent exit
 * history for the current process.
 */
package uts.sdk.modules.hansKeepalive

import android.app.ActivityManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.annotation.RequiresApi

import org.json.JSONObject

/**
 * Read live device keep-alive state and the latest process-exit reason.
 * Optional values that are unknown or unavailable are written as JSON null,
 * so the JS layer can distinguish "unknown" from a value.
 */
internal object KeepAliveDiagnostics {
  /**
   * All probes run first and the JSON is assembled afterwards, so capturedAt is read slightly
   * later than the values it stamps.
   */
  fun toJson(context: Context): String {
    val applicationContext = context.applicationContext
    val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val standbyBucket = appStandbyBucket(applicationContext)
    val battery = batterySnapshot(applicationContext)
    val network = networkSnapshot(applicationContext)

    // exit stays null below API 30, when the history query throws, or when no recent record
    // matches the current process name.
    val exit = latestProcessExit(activityManager, applicationContext.packageName)
    val exitSummary = exit?.processStateSummary

    // exitHistoryAvailable is true on API 30+ even when no exit was found, so the JS side can tell
    // an empty history from an unsupported one. Each lastExit field, including the decoded summary
    // fields, becomes null when exit is null.
    return JSONObject()
      .put("backgroundRestricted", isBackgroundRestricted(activityManager))
      .put("powerSaveMode", powerManager?.isPowerSaveMode == true)
      .put("deviceIdleMode", isDeviceIdleMode(powerManager))
      .put("interactive", powerManager?.isInteractive == true)
      .put("ignoringBatteryOptimizations", KeepAliveRuntime.isIgnoringBatteryOptimizations(applicationContext))
      .put("standbyBucket", AppStandbyBucketNames.fromValue(standbyBucket))
      .put("standbyBucketValue", standbyBucket ?: JSONObject.NULL)
      .put("charging", battery.charging)
      .put("batteryLevel", battery.level ?: JSONObject.NULL)
      .put("networkConnected", network.connected)
      .put("activeNetworkMetered", network.metered ?: JSONObject.NULL)
      .put("activeNetworkRoaming", network.roaming ?: JSONObject.NULL)
      .put("lowStorage", isLowStorage(applicationContext))
      .put("exitHistoryAvailable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      .put("lastExitReasonCode", exit?.reason ?: JSONObject.NULL)
      .put("lastExitReason", exit?.let { ProcessExitReasonNames.fromValue(it.reason) } ?: JSONObject.NULL)
      .put("lastExitDescription", exit?.description ?: JSONObject.NULL)
      .put("lastExitTimestamp", exit?.timestamp ?: JSONObject.NULL)
      .put("lastExitStatus", exit?.status ?: JSONObject.NULL)
      .put("lastExitPid", exit?.pid ?: JSONObject.NULL)
      .put("lastExitProcessName", exit?.processName ?: JSONObject.NULL)
      .put("lastExitSummaryVersion", exitSummary?.version ?: JSONObject.NULL)
      .put("lastExitSummaryStatus", exitSummary?.status ?: JSONObject.NULL)
      .put("lastExitSummaryDesiredRunning", exitSummary?.desiredRunning ?: JSONObject.NULL)
      .put("lastExitSummaryWakeLockHeld", exitSummary?.wakeLockHeld ?: JSONObject.NULL)
      .put("lastExitSummaryWifiLockHeld", exitSummary?.wifiLockHeld ?: JSONObject.NULL)
      .put("lastExitSummaryUpdatedAt", exitSummary?.updatedAt ?: JSONObject.NULL)
      .put("capturedAt", System.currentTimeMillis())
      .toString()
  }

  /**
   * Reports false below API 28 and on any error, so false here can also mean "unsupported" rather
   * than "not restricted".
   */
  private fun isBackgroundRestricted(activityManager: ActivityManager?): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
    return try {
      activityManager?.isBackgroundRestricted == true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * This probe has no version guard, so any error thrown by the PowerManager call is reported as
   * false.
   */
  private fun isDeviceIdleMode(powerManager: PowerManager?): Boolean {
    return try {
      powerManager?.isDeviceIdleMode == true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Returns null below API 28, when UsageStatsManager is unavailable, or when the read throws, so
   * toJson writes standbyBucketValue as JSON null.
   */
  private fun appStandbyBucket(context: Context): Int? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
    val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
    return try {
      usageStatsManager.appStandbyBucket
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Unlike the other probes, a failure here is logged before null is returned.
   */
  private fun latestProcessExit(activityManager: ActivityManager?, packageName: String): ProcessExitSnapshot? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || activityManager == null) return null
    return try {
      Api30Impl.latestProcessExit(activityManager, packageName)
    } catch (error: Throwable) {
      KeepAliveRuntime.log("query process exit history failed: ${error.message ?: error}")
      null
    }
  }

  /**
   * Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
   * registering anything. If that intent cannot be read, the result is not charging with an
   * unknown level.
   */
  private fun batterySnapshot(context: Context): BatterySnapshot {
    val intent = try {
      context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    } catch (_: Throwable) {
      null
    } ?: return BatterySnapshot(charging = false, level = null)

    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // A full battery counts as charging, since status FULL is treated like CHARGING.
    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    // Scales the raw level to a percentage: level 45 with scale 50 gives 90. A missing extra (-1)
    // or a scale of 0 gives null instead.
    val percentage = if (level >= 0 && scale > 0) (level * 100f / scale).toInt().coerceIn(0, 100) else null
    return BatterySnapshot(charging = charging, level = percentage)
  }

  /**
   * connected means the active network reports the INTERNET capability. Metered and roaming are
   * only filled in when connected and otherwise stay null, as does every field after a thrown
   * error.
   */
  private fun networkSnapshot(context: Context): NetworkSnapshot {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return NetworkSnapshot(connected = false, metered = null, roaming = null)
    return try {
      val active = cm.activeNetwork
      val caps = if (active != null) cm.getNetworkCapabilities(active) else null
      val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
      // On API 28+, roaming is the inverse of NOT_ROAMING. Older releases fall back to the
      // deprecated NetworkInfo flag, which may itself be null.
      val roaming = if (!connected) null else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        caps?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) }
      } else {
        @Suppress("DEPRECATION") cm.activeNetworkInfo?.isRoaming
      }
      NetworkSnapshot(
        connected = connected,
        metered = if (connected) cm.isActiveNetworkMetered else null,
        roaming = roaming,
      )
    } catch (_: Throwable) {
      NetworkSnapshot(connected = false, metered = null, roaming = null)
    }
  }

  /**
   * Uses the same null-receiver trick, so a non-null result means the sticky storage-low broadcast
   * is currently present.
   */
  private fun isLowStorage(context: Context): Boolean {
    return try {
      context.registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null
    } catch (_: Throwable) {
      false
    }
  }

  private data class BatterySnapshot(
    val charging: Boolean,
    val level: Int?,
  )

  private data class NetworkSnapshot(
    val connected: Boolean,
    val metered: Boolean?,
    val roaming: Boolean?,
  )

  private data class ProcessExitSnapshot(
    val reason: Int,
    val description: String?,
    val timestamp: Long,
    val status: Int,
    val pid: Int,
    val processName: String,
    val processStateSummary: KeepAliveNativeProcessStateSummary?
  )

  @RequiresApi(Build.VERSION_CODES.R)
  private object Api30Impl {
    /**
     * Caps how many recent exit records are fetched.
     */
    private const val MAX_EXIT_RECORDS_TO_SCAN = 10

    fun latestProcessExit(activityManager: ActivityManager, packageName: String): ProcessExitSnapshot? {
      val currentProcessName = Application.getProcessName()
      // A pid of 0 asks for records from every process of the package, returned newest first.
      // firstOrNull therefore picks the latest exit of this process. If none of the ten records
      // match, the result is null.
      val exits = activityManager.getHistoricalProcessExitReasons(packageName, 0, MAX_EXIT_RECORDS_TO_SCAN)

      return exits.firstOrNull { it.processName == currentProcessName }?.let {
        ProcessExitSnapshot(
          reason = it.reason,
          description = it.description,
          timestamp = it.timestamp,
          status = it.status,
          pid = it.pid,
          processName = it.processName,
          processStateSummary = KeepAliveProcessStateSummaryCodec.decode(it.processStateSummary)
        )
      }
    }
  }
}
