/*
 * Android app icon badge support. It sorts the device into a vendor family by matching the Build
 * brand and manufacturer strings, and reports capability, badge mode and a recommended strategy as
 * UTSJSONObject maps. It sets a count either by posting or cancelling a notification on a channel
 * with badges enabled (notifyWithBadge), or by sending launcher-specific provider calls and
 * broadcasts (applyVendorBadge). The family checks are recomputed from Build fields on every call.
 * When a device matches more than one family, the first matching branch of each `when` decides.
 * Most steps write a JSON debug line through logDebug, often with a snapshot of channel state.
 */
package uts.sdk.modules.austinAppBadge

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.util.Log

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

import org.json.JSONArray
import org.json.JSONObject

private const val LOG_TAG = "AustinAppBadge"
internal const val EXTRA_PERMISSIONS = "badge_permissions"
internal const val REQUEST_CODE_BADGE_PERMISSION = 38011
internal const val ERR_ACTIVITY_EMPTY = 38001
internal const val ERR_PERMISSION_DENIED = 38002
internal const val ERR_SETTINGS_FAILED = 38003
internal const val ERR_BADGE_UNSUPPORTED = 38004

internal const val DEFAULT_NOTIFICATION_ID = 9001
internal const val DEFAULT_CHANNEL_ID = "austin_app_badge_channel"
internal const val DEFAULT_CHANNEL_NAME = "应用角标同步"

/**
 * Null when the UTS host has no current activity, for example when the app is in the background.
 */
fun currentActivity(): Activity? = UTSAndroid.getUniActivity()

/**
 * Prefers applicationContext, which lives beyond the activity, and falls back to the activity
 * itself. The result is null only when there is no current activity.
 */
fun appContext(): Context? = currentActivity().let { activity -> activity?.applicationContext ?: activity }

/**
 * A null Build field becomes an empty string, so the lowercase matching below never sees null and
 * an empty value matches no keyword.
 */
private fun manufacturerName(): String = Build.MANUFACTURER ?: ""

private fun brandName(): String = Build.BRAND ?: ""

private fun modelName(): String = Build.MODEL ?: ""

/**
 * Case-insensitive substring match on brand or manufacturer. For example, keyword "AbC" becomes
 * "abc" and matches a brand "xABCy", because that lowercases to "xabcy".
 */
private fun brandOrManufacturerContains(keyword: String): Boolean {
  val target = keyword.lowercase()
  return brandName().lowercase().contains(target) || manufacturerName().lowercase().contains(target)
}

private fun isHuaweiFamily(): Boolean {
  return brandOrManufacturerContains("huawei") || brandOrManufacturerContains("honor")
}

private fun isVivoFamily(): Boolean {
  return brandOrManufacturerContains("vivo")
}

private fun isXiaomiFamily(): Boolean {
  return brandOrManufacturerContains("xiaomi") || brandOrManufacturerContains("redmi") || brandOrManufacturerContains("miui")
}

private fun isOppoFamily(): Boolean {
  return brandOrManufacturerContains("oppo") || brandOrManufacturerContains("realme") || brandOrManufacturerContains("oneplus")
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices
 * hasNotificationPermission reports true without checking.
 */
fun notificationPermissionRequired(): Boolean {
  return Build.VERSION.SDK_INT >= 33
}

fun hasNotificationPermission(context: Context): Boolean {
  if (!notificationPermissionRequired()) {
    return true
  }
  return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
}

private fun areNotificationsEnabled(context: Context): Boolean {
  // A missing NotificationManager counts as notifications off, which pushes the strategy functions
  // toward the settings-related results.
  return (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.areNotificationsEnabled() ?: false
}

/**
 * Returns an empty string when the package has no launchable activity or the lookup throws.
 * applyHuaweiBadge and applyVivoBadge treat a blank name as failure.
 */
fun launcherClassName(context: Context): String {
  return try {
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className ?: ""
  } catch (_: Throwable) {
    ""
  }
}

/**
 * Finds the activity that answers the HOME intent, which is the current default launcher. Both
 * keys are always present and fall back to empty strings on failure, so debug output keeps one
 * shape.
 */
fun resolveHomeLauncher(context: Context): Map<String, Any?> {
  return try {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val info = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    mutableMapOf(
      "packageName" to (info?.activityInfo?.packageName ?: ""),
      "className" to (info?.activityInfo?.name ?: "")
    )
  } catch (_: Throwable) {
    mutableMapOf(
      "packageName" to "",
      "className" to ""
    )
  }
}

/**
 * Recursively turns maps, iterables and arrays into org.json values, maps null to JSONObject.NULL,
 * and passes other values such as Int or String through unchanged.
 */
private fun jsonValue(value: Any?): Any? {
  return when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply {
      value.forEach { entry ->
        val key = entry.key
        // Entries with non-String keys are dropped silently. For example, a map with entries 1 to
        // "a" and "b" to 2 becomes {"b":2}.
        if (key is String) {
          put(key, jsonValue(entry.value))
        }
      }
    }
    is Iterable<*> -> JSONArray().apply {
      value.forEach { item ->
        put(jsonValue(item))
      }
    }
    is Array<*> -> JSONArray().apply {
      value.forEach { item ->
        put(jsonValue(item))
      }
    }
    else -> value
  }
}

/**
 * If conversion throws, the log falls back to Kotlin's map toString, so logDebug still prints
 * something.
 */
private fun toJsonString(data: Map<String, Any?>): String {
  return try {
    jsonValue(data).toString()
  } catch (_: Throwable) {
    data.toString()
  }
}

fun logDebug(event: String, data: Map<String, Any?> = emptyMap()) {
  val payload = mutableMapOf<String, Any?>(
    "event" to event,
    "brand" to brandName(),
    "manufacturer" to manufacturerName(),
    "model" to modelName(),
    "sdkInt" to Build.VERSION.SDK_INT
  )
  // Caller data is merged after the device fields, so a caller key such as "model" replaces the
  // device value in the logged line.
  payload.putAll(data)
  Log.d(LOG_TAG, toJsonString(payload))
}

fun readChannelSnapshot(context: Context, channelId: String): Map<String, Any?> {
  val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
  val result = mutableMapOf<String, Any?>(
    "channelId" to channelId,
    "notificationsEnabled" to areNotificationsEnabled(context),
    "notificationPermissionGranted" to hasNotificationPermission(context)
  )
  // getNotificationChannel returns null when no channel has this id. In that case only
  // channelExists=false is added, and the name, importance and badge fields are left out.
  val channel = manager?.getNotificationChannel(channelId)
  result["channelSupported"] = true
  result["channelExists"] = channel != null
  if (channel != null) {
    result["channelName"] = channel.name?.toString() ?: ""
    result["channelImportance"] = channel.importance
    result["channelCanShowBadge"] = channel.canShowBadge()
    result["channelDescription"] = channel.description ?: ""
  }
  return result
}

fun buildBadgeResult(
  ok: Boolean,
  action: String,
  appliedCount: Int,
  strategy: String,
  errCode: Int = 0,
  errMsg: String = "",
  note: String = "",
  debug: Map<String, Any?>? = null
): UTSJSONObject {
  val data = mutableMapOf<String, Any?>(
    "ok" to ok,
    "platform" to "android",
    "action" to action,
    "appliedCount" to appliedCount,
    "strategy" to strategy,
    "errCode" to errCode,
    "errMsg" to errMsg,
    "note" to note
  )
  // The debug key appears only when a map is passed, so results without diagnostics carry no debug
  // entry.
  if (debug != null) data["debug"] = debug
  return UTSJSONObject(data)
}

fun buildPermissionResult(
  ok: Boolean,
  granted: Boolean,
  permissionStatus: String,
  permissionRequired: Boolean,
  permissionGranted: Boolean,
  errCode: Int = 0,
  errMsg: String = "",
  message: String = ""
): UTSJSONObject {
  // Parameter names differ from output keys: permissionStatus is written as "permissionState",
  // permissionRequired as "requiresNotificationPermission", and message as "note".
  return UTSJSONObject(mutableMapOf(
    "ok" to ok,
    "platform" to "android",
    "granted" to granted,
    "permissionState" to permissionStatus,
    "requiresNotificationPermission" to permissionRequired,
    "notificationPermissionGranted" to permissionGranted,
    "errCode" to errCode,
    "errMsg" to errMsg,
    "note" to message
  ))
}

/**
 * Branch order sets precedence. A device whose brand matches one family and whose manufacturer
 * matches another gets the first family listed here.
 */
private fun resolveSupportType(): String {
  return when {
    isHuaweiFamily() -> "android-huawei-badge"
    isVivoFamily() -> "android-vivo-badge"
    isXiaomiFamily() -> "android-xiaomi-notification"
    isOppoFamily() -> "android-oppo-apply-required"
    else -> "android-notification-badge"
  }
}

private fun resolveBadgeMode(): String {
  return when {
    isHuaweiFamily() -> "number"
    isVivoFamily() -> "number"
    isXiaomiFamily() -> "number"
    isOppoFamily() -> "apply-required"
    else -> "dot-or-number"
  }
}

private fun canSetBadgeDirectly(): Boolean {
  return isHuaweiFamily() || isVivoFamily()
}

/**
 * Checks run in order: a missing runtime permission wins over everything else. For example, on API
 * 34 without POST_NOTIFICATIONS, a device in the isOppoFamily group still gets
 * "request-permission". Only after that do the isOppoFamily branches run ahead of the
 * vendor-direct ones.
 */
fun resolveRecommendedStrategy(context: Context): String {
  val permissionGranted = hasNotificationPermission(context)
  val notificationsEnabled = areNotificationsEnabled(context)
  val vendorBadge = canSetBadgeDirectly()
  return when {
    notificationPermissionRequired() && !permissionGranted -> "request-permission"
    isOppoFamily() && notificationsEnabled -> "official-apply-or-notification"
    isOppoFamily() -> "official-apply-or-open-notification-settings"
    vendorBadge && notificationsEnabled -> "vendor-direct+notification"
    vendorBadge -> "vendor-direct"
    notificationsEnabled -> "sync-with-notification"
    else -> "open-notification-settings"
  }
}

/**
 * Follows the branches of resolveRecommendedStrategy in the same order, except that the permission
 * check is absent, so a missing permission still yields the note for the notification state.
 */
private fun resolveSupportNote(context: Context): String {
  val notificationsEnabled = areNotificationsEnabled(context)
  val vendorBadge = canSetBadgeDirectly()
  return when {
    isOppoFamily() && notificationsEnabled ->
      "OPPO/ColorOS 数字角标通常需要官方申请能力，本地通知不保证生效；当前可先按通知联动测试"
    isOppoFamily() ->
      "OPPO/ColorOS 数字角标通常需要官方申请能力，请先开启通知，并按官方要求申请角标能力"
    vendorBadge && notificationsEnabled ->
      "当前设备建议优先走通知联动，同时兼容厂商角标方案"
    vendorBadge ->
      "当前设备支持厂商角标兼容，但通知关闭时效果可能受桌面策略影响"
    notificationsEnabled ->
      "当前设备更适合走通知联动角标"
    else ->
      "当前设备建议先开启通知后再同步角标"
  }
}

fun buildSupportInfo(context: Context?): UTSJSONObject {
  // Without a context the result keeps most supported-case keys, with fixed negative values and
  // strategy "foreground-only". Consumers can read the same fields either way.
  if (context == null) {
    return UTSJSONObject(mutableMapOf(
      "supported" to false,
      "platform" to "android",
      "brand" to brandName(),
      "manufacturer" to manufacturerName(),
      "model" to modelName(),
      "sdkInt" to Build.VERSION.SDK_INT,
      "supportType" to "android-unavailable",
      "badgeMode" to "unknown",
      "requiresNotificationPermission" to notificationPermissionRequired(),
      "notificationPermissionGranted" to false,
      "canSetBadgeDirectly" to false,
      "canSyncWithNotification" to false,
      "recommendedStrategy" to "foreground-only",
      "note" to "当前页面上下文不可用，请在前台页面中调用",
      "debug" to mutableMapOf(
        "homeLauncher" to mutableMapOf(
          "packageName" to "",
          "className" to ""
        )
      )
    ))
  }
  val permissionGranted = hasNotificationPermission(context)
  val notificationsEnabled = areNotificationsEnabled(context)
  val vendorBadge = canSetBadgeDirectly()
  return UTSJSONObject(mutableMapOf(
    "supported" to true,
    "platform" to "android",
    "brand" to brandName(),
    "manufacturer" to manufacturerName(),
    "model" to modelName(),
    "sdkInt" to Build.VERSION.SDK_INT,
    "supportType" to resolveSupportType(),
    "badgeMode" to resolveBadgeMode(),
    "requiresNotificationPermission" to notificationPermissionRequired(),
    "notificationPermissionGranted" to permissionGranted,
    "canSetBadgeDirectly" to vendorBadge,
    "canSyncWithNotification" to notificationsEnabled,
    "recommendedStrategy" to resolveRecommendedStrategy(context),
    "note" to resolveSupportNote(context),
    "debug" to mutableMapOf(
      "launcherActivityClassName" to launcherClassName(context),
      "homeLauncher" to resolveHomeLauncher(context),
      "defaultChannelId" to DEFAULT_CHANNEL_ID,
      "defaultChannelSnapshot" to readChannelSnapshot(context, DEFAULT_CHANNEL_ID),
      "isHuaweiFamily" to isHuaweiFamily(),
      "isVivoFamily" to isVivoFamily(),
      "isXiaomiFamily" to isXiaomiFamily(),
      "isOppoFamily" to isOppoFamily()
    )
  ))
}

/**
 * The channel is created only when no channel with this id exists, at default importance and with
 * badges shown. Snapshots before and after are logged so channel state can be compared on the
 * device.
 */
private fun ensureChannel(context: Context, channelId: String, channelName: String) {
  logDebug("ensureChannel.start", mutableMapOf(
    "channelId" to channelId,
    "channelName" to channelName,
    "snapshotBefore" to readChannelSnapshot(context, channelId)
  ))
  val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
  val existing = manager.getNotificationChannel(channelId)
  if (existing == null) {
    val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
    channel.setShowBadge(true)
    channel.description = "用于同步应用角标与未读数"
    manager.createNotificationChannel(channel)
  } else {
    existing.setShowBadge(true)
  }
  logDebug("ensureChannel.end", mutableMapOf(
    "channelId" to channelId,
    "snapshotAfter" to readChannelSnapshot(context, channelId)
  ))
}

// MIUI reads the badge count from the hidden extraNotification object of the notification.
private fun applyXiaomiBadgeReflection(notification: Notification, count: Int) {
  // Any failure, such as a missing field or method, is swallowed, and the notification is posted
  // without this extra count.
  try {
    val field = notification.javaClass.getDeclaredField("extraNotification")
    val extraNotification = field.get(notification)
    val setMessageCount = extraNotification.javaClass.getDeclaredMethod("setMessageCount", Int::class.javaPrimitiveType)
    setMessageCount.invoke(extraNotification, count)
  } catch (_: Throwable) {
  }
}

/**
 * Builds the notification that launchers read for the badge. Its number is set to count, and
 * tapping it opens the app's launch activity when one exists.
 */
private fun buildNotification(
  context: Context,
  title: String,
  content: String,
  count: Int,
  channelId: String
): Notification {
  val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
  val contentIntent: PendingIntent? = if (launchIntent == null) {
    null
  } else {
    // FLAG_IMMUTABLE is required for PendingIntents from apps targeting API 31 or later. A fixed
    // request code of 0 with FLAG_UPDATE_CURRENT means every post reuses and refreshes the same
    // PendingIntent.
    PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
  // Blank or whitespace-only title and content are replaced with fixed default texts, so the
  // notification never shows empty lines.
  val safeTitle = if (title.isBlank()) "未读消息提醒" else title
  val safeContent = if (content.isBlank()) "你有新的未读消息" else content
  val builder = Notification.Builder(context, channelId)
  // setNumber carries the count that launchers on API 26 and later show on the icon.
  // setOnlyAlertOnce lets a repost under the same id update the count without alerting again.
  builder.setContentTitle(safeTitle)
    .setContentText(safeContent)
    .setNumber(count)
    .setAutoCancel(true)
    .setOnlyAlertOnce(true)
    .setShowWhen(false)
    .setSmallIcon(context.applicationInfo.icon)

  if (contentIntent != null) {
    builder.setContentIntent(contentIntent)
  }

  builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)

  val notification = builder.build()
  // The reflection runs on the built Notification object, so it has to come after build().
  if (isXiaomiFamily()) {
    applyXiaomiBadgeReflection(notification, count)
  }
  return notification
}

/**
 * Returns false only when permission is missing or no NotificationManager is available. Otherwise
 * it returns true after posting or cancelling, and posting reuses notificationId, so each call
 * replaces the previous badge notification.
 */
fun notifyWithBadge(
  context: Context,
  count: Int,
  title: String,
  content: String,
  notificationId: Int,
  channelId: String,
  channelName: String
): Boolean {
  if (notificationPermissionRequired() && !hasNotificationPermission(context)) {
    logDebug("notifyWithBadge.permissionDenied", mutableMapOf(
      "count" to count,
      "notificationId" to notificationId,
      "channelId" to channelId
    ))
    return false
  }
  // The channel is ensured before both the cancel and the post paths, and before the manager
  // lookup. ensureChannel returns early by itself when the service is missing.
  ensureChannel(context, channelId, channelName)
  val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return false
  // Zero or a negative count clears the badge by cancelling the notification. For example, count 0
  // cancels notificationId and returns true.
  if (count <= 0) {
    manager.cancel(notificationId)
    logDebug("notifyWithBadge.cancel", mutableMapOf(
      "notificationId" to notificationId,
      "channelSnapshot" to readChannelSnapshot(context, channelId)
    ))
    return true
  }
  val notification = buildNotification(context, title, content, count, channelId)
  manager.notify(notificationId, notification)
  logDebug("notifyWithBadge.posted", mutableMapOf(
    "count" to count,
    "title" to title,
    "content" to content,
    "notificationId" to notificationId,
    "channelId" to channelId,
    "channelSnapshot" to readChannelSnapshot(context, channelId)
  ))
  return true
}

/**
 * Also returns true when the service lookup gives null, because the safe call then skips cancel
 * without throwing.
 */
fun clearNotificationBadge(context: Context, notificationId: Int): Boolean {
  return try {
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(notificationId)
    true
  } catch (_: Throwable) {
    false
  }
}

/**
 * Sends the package, launcher class and count to a launcher content provider. True means only that
 * the call did not throw.
 */
private fun applyHuaweiBadge(context: Context, count: Int): Boolean {
  val className = launcherClassName(context)
  if (className.isBlank()) return false
  return try {
    val extras = Bundle()
    extras.putString("package", context.packageName)
    extras.putString("class", className)
    extras.putInt("badgenumber", count)
    context.contentResolver.call(
      Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
      "change_badge",
      null,
      extras
    )
    true
  } catch (_: Throwable) {
    false
  }
}

/**
 * sendBroadcast gives no delivery confirmation, so true means the intent was sent, not that a
 * receiver changed the badge.
 */
private fun applyVivoBadge(context: Context, count: Int): Boolean {
  val className = launcherClassName(context)
  if (className.isBlank()) return false
  return try {
    val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")
    intent.putExtra("packageName", context.packageName)
    intent.putExtra("className", className)
    intent.putExtra("notificationNum", count)
    context.sendBroadcast(intent)
    true
  } catch (_: Throwable) {
    false
  }
}

private fun canResolveBroadcast(context: Context, intent: Intent): Boolean {
  return try {
    context.packageManager.queryBroadcastReceivers(intent, 0).isNotEmpty()
  } catch (_: Throwable) {
    false
  }
}

private fun applyOppoBadge(context: Context, count: Int): Boolean {
  // A count of zero or less is sent as -1. For example, 0 becomes -1 and 5 stays 5.
  val safeCount = if (count > 0) count else -1
  return try {
    val intent = Intent("com.oppo.unsettledevent")
    intent.putExtra("pakeageName", context.packageName)
    intent.putExtra("packageName", context.packageName)
    intent.putExtra("number", safeCount)
    intent.putExtra("upgradeNumber", safeCount)
    // The broadcast is used when some receiver is registered for it. Otherwise the same count goes
    // to a content provider, and an exception from either path is logged and reported as false.
    if (canResolveBroadcast(context, intent)) {
      context.sendBroadcast(intent)
      logDebug("applyOppoBadge.broadcast", mutableMapOf(
        "count" to safeCount,
        "canResolveBroadcast" to true
      ))
    } else {
      val extras = Bundle()
      extras.putInt("app_badge_count", safeCount)
      context.contentResolver.call(
        Uri.parse("content://com.android.badge/badge"),
        "setAppBadgeCount",
        null,
        extras
      )
      logDebug("applyOppoBadge.provider", mutableMapOf(
        "count" to safeCount,
        "canResolveBroadcast" to false
      ))
    }
    true
  } catch (err: Throwable) {
    logDebug("applyOppoBadge.failed", mutableMapOf(
      "count" to safeCount,
      "error" to (err.message ?: "oppo badge failed")
    ))
    false
  }
}

/**
 * The isHuaweiFamily path is tried before the isVivoFamily path. Because of the short-circuiting
 * &&, each call runs only on its own family. An empty string means no vendor call applied or it
 * failed.
 */
fun applyVendorBadge(context: Context, count: Int): String {
  if (isHuaweiFamily() && applyHuaweiBadge(context, count)) return "vendor-huawei"
  if (isVivoFamily() && applyVivoBadge(context, count)) return "vendor-vivo"
  return ""
}

/**
 * activeNotifications lists only this app's posted notifications. ids and channels are parallel
 * lists, with an empty string for a notification that has no channel id.
 */
fun readActiveNotificationSnapshot(context: Context): Map<String, Any?> {
  val result = mutableMapOf<String, Any?>()
  return try {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    val notifications: Array<StatusBarNotification> = manager?.activeNotifications ?: emptyArray()
    result["supported"] = true
    result["count"] = notifications.size
    result["ids"] = notifications.map { it.id }
    result["channels"] = notifications.map { it.notification.channelId ?: "" }
    result
  } catch (err: Throwable) {
    result["supported"] = true
    result["error"] = err.message ?: "read active notifications failed"
    result
  }
}

/**
 * Clamps into 0..9999. For example, -3 gives 0, 12000 gives 9999, and 42 stays 42.
 */
fun normalizeCount(value: Int): Int {
  return when {
    value <= 0 -> 0
    value > 9999 -> 9999
    else -> value
  }
}
