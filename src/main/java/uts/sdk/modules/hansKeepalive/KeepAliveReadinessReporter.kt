/*
 * Builds a readiness report as a JSON string: it re-reads the diagnostics JSON and
 * notification-permission JSON, adds a manufacturer detection from the build's manufacturer and
 * brand, and passes them all as one input to KeepAliveReadinessPolicy.evaluate. It then writes the
 * returned ready flag, score and issue list to JSON with a capture timestamp.
 */
package uts.sdk.modules.hansKeepalive

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object KeepAliveReadinessReporter {
  fun toJson(context: Context): String {
    val appContext = context.applicationContext
    // Both sources are reparsed from strings, so any key they omit falls back to the opt default
    // below; for example, a missing standbyBucket becomes "unknown" and a missing powerSaveMode
    // becomes false.
    val diagnostics = JSONObject(KeepAliveDiagnostics.toJson(appContext))
    val notification = JSONObject(KeepAliveRuntime.notificationPermissionJson(appContext))
    val manufacturer = ManufacturerBackgroundPolicy.detect(Build.MANUFACTURER, Build.BRAND)
    // channelEnabled stays null when the key is absent or JSON null, so an unknown channel state
    // stays distinct from a disabled channel.
    val result = KeepAliveReadinessPolicy.evaluate(
      KeepAliveReadinessInput(
        notificationPermission = notification.optString("status", "notDetermined"),
        notificationsEnabled = notification.optBoolean("notificationsEnabled", false),
        notificationChannelEnabled = if (notification.isNull("channelEnabled")) null else notification.optBoolean("channelEnabled"),
        backgroundRestricted = diagnostics.optBoolean("backgroundRestricted", false),
        ignoringBatteryOptimizations = diagnostics.optBoolean("ignoringBatteryOptimizations", false),
        standbyBucket = diagnostics.optString("standbyBucket", "unknown"),
        powerSaveMode = diagnostics.optBoolean("powerSaveMode", false),
        deviceIdleMode = diagnostics.optBoolean("deviceIdleMode", false),
        manufacturerSetupRecommended = manufacturer.manufacturerSettingsRecommended
      )
    )
    val issues = JSONArray()
    for (issue in result.issues) {
      issues.put(
        JSONObject()
          .put("code", issue.code)
          .put("severity", issue.severity)
          .put("action", issue.action)
      )
    }
    // capturedAt is the wall-clock time when the report is written out, after evaluation.
    return JSONObject()
      .put("ready", result.ready)
      .put("score", result.score)
      .put("issues", issues)
      .put("capturedAt", System.currentTimeMillis())
      .toString()
  }
}
