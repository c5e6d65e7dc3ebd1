/*
 * Turns JSON configuration strings into commands for a keep-alive foreground service and returns
 * the resulting state as JSON. start and updateNotification follow the same order: parse the
 * config, snapshot the stored start request, persist the new values, mark the runtime state, then
 * send an Intent to KeepAliveForegroundService. If persisting or sending fails, they restore the
 * snapshot, record a failure code on KeepAliveRuntime and rethrow. Read-only calls hand off to the
 * store, event store, diagnostics and readiness reporters. The settings helpers open system or
 * manufacturer screens and fall back to less specific screens when one cannot be launched.
 */
package uts.sdk.modules.hansKeepalive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import org.json.JSONObject

class KeepAliveNative {
    companion object {
        @JvmStatic
        fun start(context: Context, configJson: String): String {
            val appContext = context.applicationContext
            // Parsing comes before any store write, so an exception from fromJson leaves the
            // stored request and runtime markers untouched.
            val normalizedConfig = KeepAliveNativeConfig.fromJson(configJson)
            // The snapshot is taken before saving so both failure paths below can roll the stored
            // request back to what it was before this call.
            val previousRequest = KeepAliveStore.snapshotStartRequest(appContext)
            try {
                KeepAliveStore.saveStartRequest(appContext, normalizedConfig)
            } catch (error: Throwable) {
                // Errors from the rollback are swallowed so that the original persistence error is
                // the one recorded and rethrown.
                try {
                    KeepAliveStore.restoreStartRequest(appContext, previousRequest)
                } catch (_: Throwable) {
                }
                // 9012011 is the code this file uses for every failed store write (start, stop and
                // updateNotification); a null exception message is replaced by a fixed
                // description.
                KeepAliveRuntime.markOperationFailed(
                    appContext,
                    9012011,
                    error.message ?: "failed to persist keep alive configuration"
                )
                throw error
            }
            // Starting is marked only after the request has been stored, so this method never
            // reports starting for a request that was not persisted.
            KeepAliveRuntime.markStarting(appContext)

            try {
                val intent = Intent(appContext, KeepAliveForegroundService::class.java)
                    .setAction(KeepAliveForegroundService.ACTION_START_OR_UPDATE)
                    .putExtra(KeepAliveForegroundService.EXTRA_CONFIG_JSON, normalizedConfig.toJson())
                // The config reaches the service twice: through the store and as the
                // EXTRA_CONFIG_JSON extra on this Intent.
                appContext.startForegroundService(intent)
            } catch (error: Throwable) {
                // The classifier supplies the code and message recorded for a dispatch failure,
                // instead of the fixed persistence code.
                val classified = KeepAliveFailureClassifier.startDispatch(error)
                // Unlike the persistence path, a failed rollback here still clears the pending
                // start request rather than leaving the new one stored.
                try {
                    KeepAliveStore.restoreStartRequest(appContext, previousRequest)
                } catch (_: Throwable) {
                    // Restoring failed; fall back to dropping the pending start request.
                    KeepAliveStore.clearStartRequestSafely(appContext)
                }
                KeepAliveRuntime.markOperationFailed(appContext, classified.code, classified.message)
                throw error
            }
            // State is read right after markStarting, so a successful return reports the markers
            // as this method left them, not proof that the service is already running.
            return KeepAliveRuntime.stateJson(appContext)
        }

        @JvmStatic
        fun stop(context: Context): String {
            val appContext = context.applicationContext
            try {
                // Stop clears the stored request first and, unlike start, keeps no snapshot, so a
                // later failure does not bring the old request back.
                KeepAliveStore.clearStartRequest(appContext)
            } catch (error: Throwable) {
                KeepAliveRuntime.markOperationFailed(
                    appContext,
                    9012011,
                    error.message ?: "failed to persist keep alive stop request"
                )
                throw error
            }
            KeepAliveRuntime.markStopping(appContext)

            try {
                // stopService returns false when no matching service was running; only then is the
                // state moved straight to stopped, otherwise it stays at stopping here.
                val stopped = appContext.stopService(Intent(appContext, KeepAliveForegroundService::class.java))
                if (!stopped) {
                    KeepAliveRuntime.markStopped(appContext)
                }
                return KeepAliveRuntime.stateJson(appContext)
            } catch (error: Throwable) {
                KeepAliveRuntime.markOperationFailed(
                    appContext,
                    9012012,
                    error.message ?: "failed to stop foreground service"
                )
                throw error
            }
        }

        @JvmStatic
        fun updateNotification(context: Context, configJson: String): String {
            val appContext = context.applicationContext
            val config = KeepAliveNativeConfig.fromJson(configJson)
            val previousRequest = KeepAliveStore.snapshotStartRequest(appContext)
            try {
                // Only the config is saved here, but the failure paths restore the whole
                // start-request snapshot taken above.
                KeepAliveStore.saveConfig(appContext, config)
            } catch (error: Throwable) {
                try {
                    KeepAliveStore.restoreStartRequest(appContext, previousRequest)
                } catch (_: Throwable) {
                }
                KeepAliveRuntime.markOperationFailed(
                    appContext,
                    9012011,
                    error.message ?: "failed to persist notification configuration"
                )
                throw error
            }
            // Three cases: a live service gets ACTION_UPDATE_NOTIFICATION through startService. A
            // stopped service that is still desired is restarted with ACTION_START_OR_UPDATE.
            // Otherwise the new config is only stored.
            val running = KeepAliveRuntime.isServiceAlive()
            if (!running && !KeepAliveStore.isDesiredRunning(appContext)) {
                return KeepAliveRuntime.stateJson(appContext)
            }
            if (!running) {
                KeepAliveRuntime.markStarting(appContext)
            }
            try {
                val intent = Intent(appContext, KeepAliveForegroundService::class.java)
                    .setAction(
                        if (running) KeepAliveForegroundService.ACTION_UPDATE_NOTIFICATION
                        else KeepAliveForegroundService.ACTION_START_OR_UPDATE
                    )
                    .putExtra(KeepAliveForegroundService.EXTRA_CONFIG_JSON, config.toJson())
                if (running) {
                    // A running service only needs the command delivered, so plain startService is
                    // used; a service that is not running is started as a foreground service.
                    appContext.startService(intent)
                } else {
                    appContext.startForegroundService(intent)
                }
            } catch (error: Throwable) {
                // The order differs from start: rollback happens before classification, and a
                // failed rollback is ignored rather than falling back to clearing.
                try {
                    KeepAliveStore.restoreStartRequest(appContext, previousRequest)
                } catch (_: Throwable) {
                }
                val classified = KeepAliveFailureClassifier.startDispatch(error)
                KeepAliveRuntime.markOperationFailed(appContext, classified.code, classified.message)
                throw error
            }
            return KeepAliveRuntime.stateJson(appContext)
        }

        @JvmStatic
        fun getState(context: Context): String = KeepAliveRuntime.stateJson(context.applicationContext)

        @JvmStatic
        fun getConfig(context: Context): String = KeepAliveStore.configJson(context.applicationContext)

        @JvmStatic
        fun getBackgroundDiagnostics(context: Context): String =
            KeepAliveDiagnostics.toJson(context.applicationContext)

        @JvmStatic
        fun getBackgroundReadiness(context: Context): String =
            KeepAliveReadinessReporter.toJson(context.applicationContext)

        @JvmStatic
        fun setStateListener(context: Context, callback: ((String) -> Unit)?) {
            KeepAliveRuntime.setListener(context.applicationContext, callback)
        }

        @JvmStatic
        fun setEventListener(context: Context, callback: ((String) -> Unit)?) {
            KeepAliveRuntime.setEventListener(context.applicationContext, callback)
        }

        @JvmStatic
        fun getRecentEvents(context: Context, limit: Int): String =
            KeepAliveEventStore.eventsJson(context.applicationContext, limit)

        @JvmStatic
        fun clearEvents(context: Context) {
            KeepAliveEventStore.clearEvents(context.applicationContext)
        }

        @JvmStatic
        fun getLastNotificationInteraction(context: Context): String =
            KeepAliveEventStore.lastNotificationInteractionJson(context.applicationContext) ?: "null"

        @JvmStatic
        fun clearLastNotificationInteraction(context: Context) {
            KeepAliveEventStore.clearLastNotificationInteraction(context.applicationContext)
        }

        @JvmStatic
        fun getNotificationPermission(context: Context): String =
            KeepAliveRuntime.notificationPermissionJson(context.applicationContext)

        @JvmStatic
        fun recordNotificationPermissionResult(
            context: Context,
            granted: Boolean,
            doNotAskAgain: Boolean
        ) {
            KeepAliveStore.recordNotificationPermissionResult(context.applicationContext, granted, doNotAskAgain)
        }

        @JvmStatic
        fun isPermissionDeclared(context: Context, permission: String): Boolean =
            KeepAliveRuntime.isPermissionDeclared(context.applicationContext, permission)

        @JvmStatic
        fun isIgnoringBatteryOptimizations(context: Context): Boolean =
            KeepAliveRuntime.isIgnoringBatteryOptimizations(context.applicationContext)

        @JvmStatic
        fun getManufacturerBackgroundInfo(): String {
            // The profile is derived only from Build.MANUFACTURER and Build.BRAND, so every call
            // on the same device returns the same fields; helpSource is fixed.
            val profile = ManufacturerBackgroundPolicy.detect(Build.MANUFACTURER, Build.BRAND)
            return JSONObject()
                .put("manufacturer", profile.manufacturer)
                .put("brand", profile.brand)
                .put("family", profile.family.value)
                .put("supportLevel", profile.family.supportLevel)
                .put("manufacturerSettingsRecommended", profile.manufacturerSettingsRecommended)
                .put("recommendedTarget", profile.recommendedTarget)
                .put("helpUrl", profile.helpUrl)
                .put("helpSource", "dontKillMyApp")
                .toString()
        }

        @JvmStatic
        fun openManufacturerBackgroundSettings(context: Context, target: String): String {
            // Only "recommended", "autoStart" and "battery" are accepted; anything else throws
            // before detection or navigation runs.
            if (target != "recommended" && target != "autoStart" && target != "battery") {
                throw IllegalArgumentException("unsupported manufacturer settings target: $target")
            }
            val profile = ManufacturerBackgroundPolicy.detect(Build.MANUFACTURER, Build.BRAND)
            // The caller's own context is passed to the navigator here, not the application
            // context.
            val result = ManufacturerSettingsNavigator.open(context, profile, target)
            return JSONObject()
                .put("manufacturer", profile.manufacturer)
                .put("brand", profile.brand)
                .put("family", profile.family.value)
                .put("supportLevel", profile.family.supportLevel)
                .put("requestedTarget", result.requestedTarget)
                .put("openedTarget", result.openedTarget)
                .put("destination", result.destination)
                .put("fallbackUsed", result.fallbackUsed)
                .toString()
        }

        @JvmStatic
        fun openManufacturerBackgroundHelp(context: Context): String {
            val appContext = context.applicationContext
            val profile = ManufacturerBackgroundPolicy.detect(Build.MANUFACTURER, Build.BRAND)
            // If the label cannot be loaded, the package name is sent in its place.
            val appLabel = try {
                appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
            } catch (_: Throwable) {
                appContext.packageName
            }
            // The label is appended as an "app" query parameter, and Uri.Builder encodes it, so a
            // label with spaces stays a valid URL.
            val uri = Uri.parse(profile.helpUrl).buildUpon()
                .appendQueryParameter("app", appLabel)
                .build()
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
            // context; if no viewer handles the URL, the exception reaches the caller.
            appContext.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return JSONObject()
                .put("manufacturer", profile.manufacturer)
                .put("brand", profile.brand)
                .put("family", profile.family.value)
                .put("source", "dontKillMyApp")
                .put("url", uri.toString())
                .toString()
        }

        @JvmStatic
        fun openBatteryOptimizationSettings(context: Context): String {
            val appContext = context.applicationContext
            // The returned string names the screen that actually opened: "batteryOptimization", or
            // "applicationDetails" after the fallback.
            return try {
                appContext.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                "batteryOptimization"
            } catch (_: Throwable) {
                openApplicationDetails(appContext)
                "applicationDetails"
            }
        }

        @JvmStatic
        fun openNotificationSettings(context: Context): String {
            val appContext = context.applicationContext
            val config = KeepAliveStore.loadConfig(appContext)
            // The fallbacks run from most to least specific: the channel's own settings using the
            // stored channelId, then the app's notification settings, then the app details page.
            return try {
                appContext.startActivity(
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, config.channelId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                "notificationChannel"
            } catch (_: Throwable) {
                try {
                    // The extras "app_package" and "app_uid" are sent alongside EXTRA_APP_PACKAGE
                    // for settings screens that read those keys.
                    appContext.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
                            .putExtra("app_package", appContext.packageName)
                            .putExtra("app_uid", appContext.applicationInfo.uid)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    "applicationNotifications"
                } catch (_: Throwable) {
                    openApplicationDetails(appContext)
                    "applicationDetails"
                }
            }
        }

        @JvmStatic
        fun setLogEnabled(enabled: Boolean) {
            // The flag lives in KeepAliveRuntime, so it applies to the whole process and not to a
            // single context.
            KeepAliveRuntime.setLogEnabled(enabled)
        }

        @JvmStatic
        fun isLogEnabled(): Boolean = KeepAliveRuntime.isLogEnabled()

        /**
         * This is the last fallback for the settings helpers; it opens this package's details
         * page, and any exception it throws reaches the caller.
         */
        private fun openApplicationDetails(context: Context) {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
