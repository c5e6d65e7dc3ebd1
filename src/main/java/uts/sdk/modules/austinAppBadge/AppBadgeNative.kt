/*
 * A singleton that sets, clears and syncs the Android app icon badge, requests notification
 * permission and opens notification settings, returning each outcome as a UTSJSONObject with debug
 * snapshots. A badge write tries a vendor badge and a notification that carries the badge, then
 * joins whichever succeeded into a strategy string such as "notification" or
 * "<vendor>+notification". Notification ids that carried a badge are kept in a shared set so that
 * clearing can cancel them all. A permission request parks its callbacks in one pending slot,
 * which onPermissionRequestResult later takes.
 */
package uts.sdk.modules.austinAppBadge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings

import io.dcloud.uts.UTSJSONObject

object AppBadgeNative {
	// 等待权限申请页返回结果的回调。
	private var pendingPermissionCallback: CallbackPair? = null
	// 已用来承载角标的通知 ID，清空角标时逐个取消。
	private val badgeNotificationIds = mutableSetOf(DEFAULT_NOTIFICATION_ID)

	fun getBadgeSupportInfoKotlin(): UTSJSONObject {
		val context = appContext()
		// Unlike the other entry points, there is no null-context guard here, so buildSupportInfo
		// gets whatever appContext returns.
		val result = buildSupportInfo(context)
		logDebug("getBadgeSupportInfo", mutableMapOf(
			"result" to result
		))
		return result
	}

	fun setBadgeCountKotlin(count: Number, title: String, content: String, notificationId: Number, autoCreateNotification: Boolean): UTSJSONObject {
		val context = appContext()
		if (context == null) {
			return buildBadgeResult(false, "setBadgeCount", 0, "none", ERR_ACTIVITY_EMPTY, "当前页面不可用", "请在前台页面中调用角标能力")
		}
		logDebug("setBadgeCount.request", mutableMapOf(
			"count" to count.toInt(),
			"title" to title,
			"content" to content,
			"notificationId" to notificationId.toInt(),
			"autoCreateNotification" to autoCreateNotification
		))
		val safeCount = normalizeCount(count.toInt())
		// A count that is zero or negative after normalizeCount becomes a clear. For example,
		// count 0 returns the clearBadgeKotlin result, with op "clearBadge", and not a
		// setBadgeCount result.
		if (safeCount <= 0) {
			return clearBadgeKotlin()
		}
		// Holds the name of each mechanism that reported success, in the order tried: vendor
		// first, then notification. An empty list means the call failed.
		val strategies = mutableListOf<String>()
		// 1. 先尝试厂商专属角标。
		val vendorStrategy = applyVendorBadge(context, safeCount)
		if (vendorStrategy.isNotBlank()) {
			strategies.add(vendorStrategy)
		}
		// 2. 再按需创建一条通知来承载角标。
		if (autoCreateNotification && notifyWithBadge(context, safeCount, title, content, notificationId.toInt(), DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME)) {
			// The id is kept only when the notification was posted, so clearBadgeKotlin can cancel
			// it later.
			badgeNotificationIds.add(notificationId.toInt())
			strategies.add("notification")
		}
		val success = strategies.isNotEmpty()
		// This is computed even on success. It always goes into the debug map, but the note uses
		// it only when nothing worked.
		val recommendedStrategy = resolveRecommendedStrategy(context)
		// If only the notification was posted, the strategy is "notification" and errCode is 0. If
		// neither worked, the strategy is "none", errCode is ERR_BADGE_UNSUPPORTED and the note
		// names recommendedStrategy.
		val result = buildBadgeResult(success, "setBadgeCount", safeCount, if (success) strategies.joinToString("+") else "none", if (success) 0 else ERR_BADGE_UNSUPPORTED, if (success) "" else "当前设备不支持纯本地直接更新角标，建议配合通知联动", if (success) "已按 ${strategies.joinToString("+")} 策略尝试更新角标" else "当前设备更建议走 ${recommendedStrategy}，仅本地直接设置未生效", mutableMapOf(
			"launcherActivityClassName" to launcherClassName(context),
			"homeLauncher" to resolveHomeLauncher(context),
			"defaultChannelSnapshot" to readChannelSnapshot(context, DEFAULT_CHANNEL_ID),
			"activeNotifications" to readActiveNotificationSnapshot(context),
			"vendorStrategy" to vendorStrategy,
			"recommendedStrategy" to recommendedStrategy
		))
		logDebug("setBadgeCount.result", mutableMapOf(
			"strategies" to strategies,
			"recommendedStrategy" to recommendedStrategy,
			"result" to result
		))
		return result
	}

	fun clearBadgeKotlin(): UTSJSONObject {
		val context = appContext()
		if (context == null) {
			return buildBadgeResult(false, "clearBadge", 0, "none", ERR_ACTIVITY_EMPTY, "当前页面不可用", "请在前台页面中调用角标能力")
		}
		val strategies = mutableListOf<String>()
		// Every notificationId that carried a badge in this process is cleared, 9001 included.
		if (badgeNotificationIds.map { clearNotificationBadge(context, it) }.all { it }) {
			strategies.add("notification-clear")
		}
		// A count of 0 resets the vendor badge, and it runs after the notification clears.
		val vendorStrategy = applyVendorBadge(context, 0)
		if (vendorStrategy.isNotBlank()) {
			strategies.add(vendorStrategy)
		}
		// Always reports success, even when no strategy worked; in that case the strategy label
		// falls back to "best-effort".
		val result = buildBadgeResult(true, "clearBadge", 0, if (strategies.isNotEmpty()) strategies.joinToString("+") else "best-effort", note = "已尝试清空应用角标", debug = mutableMapOf(
			"launcherActivityClassName" to launcherClassName(context),
			"homeLauncher" to resolveHomeLauncher(context),
			"defaultChannelSnapshot" to readChannelSnapshot(context, DEFAULT_CHANNEL_ID),
			"activeNotifications" to readActiveNotificationSnapshot(context)
		))
		logDebug("clearBadge.result", mutableMapOf(
			"strategies" to strategies,
			"result" to result
		))
		return result
	}

	/**
	 * Calls success or fail at once when there is no activity, when permission is not required,
	 * when it is already granted, or when the launch throws. Otherwise it defers to
	 * onPermissionRequestResult.
	 */
	fun requestBadgePermissionIfNeededKotlin(success: (UTSJSONObject) -> Unit, fail: (UTSJSONObject) -> Unit) {
		val activity = currentActivity()
		if (activity == null) {
			logDebug("requestPermission.activityMissing")
			fail(
				buildPermissionResult(
					false,
					granted = false,
					permissionStatus = "activity-missing",
					permissionRequired = notificationPermissionRequired(),
					permissionGranted = false,
					errCode = ERR_ACTIVITY_EMPTY,
					errMsg = "当前页面不可用",
					message = "请在前台页面中申请通知权限"
				)
			)
			return
		}
		if (!notificationPermissionRequired()) {
			logDebug("requestPermission.skip", mutableMapOf(
				"reason" to "sdk<33"
			))
			success(
				buildPermissionResult(
					true,
					granted = true,
					permissionStatus = "granted",
					permissionRequired = false,
					permissionGranted = true,
					message = "当前系统版本无需单独申请通知权限"
				)
			)
			return
		}
		if (hasNotificationPermission(activity)) {
			logDebug("requestPermission.skip", mutableMapOf(
				"reason" to "alreadyGranted"
			))
			success(
				buildPermissionResult(
					true,
					granted = true,
					permissionStatus = "granted",
					permissionRequired = true,
					permissionGranted = true,
					message = "通知权限已授予"
				)
			)
			return
		}
		// Stored before launching so the result can find it. It is reset in the catch block so a
		// failed launch leaves no stale callback for a later result.
		pendingPermissionCallback = CallbackPair(success, fail)
		try {
			val intent = Intent(activity, BadgePermissionRequestActivity::class.java)
			intent.putExtra(EXTRA_PERMISSIONS, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
			activity.startActivity(intent)
			logDebug("requestPermission.launch")
		} catch (error: Throwable) {
			pendingPermissionCallback = null
			logDebug("requestPermission.failed", mutableMapOf(
				"error" to (error.message ?: "申请通知权限失败")
			))
			fail(
				buildPermissionResult(
					false,
					granted = false,
					permissionStatus = "request-failed",
					permissionRequired = true,
					permissionGranted = false,
					errCode = ERR_PERMISSION_DENIED,
					errMsg = error.message ?: "申请通知权限失败",
					message = "启动通知权限申请失败"
				)
			)
		}
	}

	internal fun onPermissionRequestResult(granted: Boolean, permissionGranted: Boolean) {
		// Takes and clears the pending callback first, so a repeated or unmatched call returns
		// without doing anything.
		val callback = pendingPermissionCallback ?: return
		pendingPermissionCallback = null
		// granted sets both the success flag and the granted field and decides between success and
		// fail; permissionGranted is reported separately.
		val result = buildPermissionResult(
			granted,
			granted,
			if (granted) "granted" else "denied",
			notificationPermissionRequired(),
			permissionGranted,
			if (granted) 0 else ERR_PERMISSION_DENIED,
			if (granted) "" else "通知权限已被拒绝",
			if (granted) "通知权限已授予，可继续同步角标" else "通知权限被拒绝，角标能力可能受限"
		)
		logDebug("requestPermission.result", mutableMapOf(
			"granted" to granted,
			"permissionGranted" to permissionGranted,
			"result" to result
		))
		if (granted) {
			callback.success(result)
		} else {
			callback.fail(result)
		}
	}

	fun openNotificationSettingsKotlin(): UTSJSONObject {
		// An Activity is needed here rather than just a context, because this starts the settings
		// screen.
		val activity = currentActivity() ?: return buildBadgeResult(false, "openNotificationSettings", 0, "settings", ERR_ACTIVITY_EMPTY, "当前页面不可用", "请在前台页面中打开通知设置")
		return try {
			val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
			activity.startActivity(intent)
			val result = buildBadgeResult(true, "openNotificationSettings", 0, "settings", note = "已打开当前应用通知设置", debug = mutableMapOf(
				"homeLauncher" to resolveHomeLauncher(activity),
				"defaultChannelSnapshot" to readChannelSnapshot(activity, DEFAULT_CHANNEL_ID)
			))
			logDebug("openNotificationSettings.result", mutableMapOf(
				"result" to result
			))
			result
		} catch (e: Throwable) {
			// Any throw from building or starting the intent becomes an ERR_SETTINGS_FAILED result
			// instead of propagating.
			val result = buildBadgeResult(false, "openNotificationSettings", 0, "settings", ERR_SETTINGS_FAILED, e.message ?: "打开通知设置失败", "打开通知设置失败")
			logDebug("openNotificationSettings.failed", mutableMapOf(
				"error" to (e.message ?: "打开通知设置失败"),
				"result" to result
			))
			result
		}
	}

	fun syncBadgeWithNotificationKotlin(count: Number, title: String, content: String, notificationId: Number, channelId: String, channelName: String): UTSJSONObject {
		val context = appContext() ?: return buildBadgeResult(false, "syncBadgeWithNotification", 0, "none", ERR_ACTIVITY_EMPTY, "当前页面不可用", "请在前台页面中调用通知联动")
		logDebug("syncBadgeWithNotification.request", mutableMapOf(
			"count" to count.toInt(),
			"title" to title,
			"content" to content,
			"notificationId" to notificationId.toInt(),
			"channelId" to channelId,
			"channelName" to channelName,
			"channelSnapshotBefore" to readChannelSnapshot(context, channelId)
		))
		val safeCount = normalizeCount(count.toInt())
		// Unlike setBadgeCountKotlin, this path checks notification permission first. Without it,
		// it returns ERR_PERMISSION_DENIED and touches neither the notification nor the vendor
		// badge.
		if (notificationPermissionRequired() && !hasNotificationPermission(context)) {
			val result = buildBadgeResult(false, "syncBadgeWithNotification", safeCount, "notification", ERR_PERMISSION_DENIED, "通知权限未授予", "请先申请通知权限，再通过通知联动同步角标", mutableMapOf(
				"launcherActivityClassName" to launcherClassName(context),
				"homeLauncher" to resolveHomeLauncher(context),
				"channelSnapshot" to readChannelSnapshot(context, channelId)
			))
			logDebug("syncBadgeWithNotification.permissionDenied", mutableMapOf(
				"result" to result
			))
			return result
		}
		val strategies = mutableListOf<String>()
		// Both mechanisms run whatever the other's outcome. A count of 0 is still sent to
		// notifyWithBadge here rather than going through clearBadgeKotlin.
		val notificationSuccess = notifyWithBadge(context, safeCount, title, content, notificationId.toInt(), channelId, channelName)
		// 通知联动之外再同时尝试厂商角标。
		val vendorStrategy = applyVendorBadge(context, safeCount)
		if (notificationSuccess) {
			badgeNotificationIds.add(notificationId.toInt())
			// Here "notification" is listed before the vendor name, the reverse of
			// setBadgeCountKotlin.
			strategies.add("notification")
		}
		if (vendorStrategy.isNotBlank()) {
			strategies.add(vendorStrategy)
		}
		val success = strategies.isNotEmpty()
		// On failure the strategy label stays "notification". The note depends only on safeCount,
		// so 0 gives the clearing note even when success is false.
		val result = buildBadgeResult(success, "syncBadgeWithNotification", safeCount, if (success) strategies.joinToString("+") else "notification", if (success) 0 else ERR_BADGE_UNSUPPORTED, if (success) "" else "通知联动角标失败", if (safeCount > 0) "已尝试通过通知联动同步角标" else "已尝试清空通知并同步角标", mutableMapOf(
			"launcherActivityClassName" to launcherClassName(context),
			"homeLauncher" to resolveHomeLauncher(context),
			"channelId" to channelId,
			"channelSnapshot" to readChannelSnapshot(context, channelId),
			"activeNotifications" to readActiveNotificationSnapshot(context),
			"notified" to notificationSuccess,
			"vendorStrategy" to vendorStrategy
		))
		// The channel snapshot is read again after notifying, so the log pairs it with the one
		// taken before.
		logDebug("syncBadgeWithNotification.result", mutableMapOf(
			"notified" to notificationSuccess,
			"vendorStrategy" to vendorStrategy,
			"strategies" to strategies,
			"channelSnapshotAfter" to readChannelSnapshot(context, channelId),
			"result" to result
		))
		return result
	}
}
