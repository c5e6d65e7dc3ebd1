/*
 * Runs a foreground service that keeps the process alive with an ongoing notification plus an
 * optional partial WakeLock and high-performance Wi-Fi lock, each with an optional timeout.
 * onStartCommand checks the action and the persisted desired-running flag, loads the config from
 * the intent's JSON or from the store, promotes to foreground, then, unless only the notification
 * is being updated, applies both locks and publishes state to KeepAliveRuntime. Each lock's fields
 * are set together on acquire and cleared together on release, and a timeout is enforced by a
 * main-thread Handler callback and re-checked on screen-on. Any failing step clears the start
 * request, releases locks, records an error code and stops the service.
 */
package uts.sdk.modules.hansKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

class KeepAliveForegroundService : Service() {

	companion object {
		const val ACTION_START_OR_UPDATE = "uts.sdk.modules.hansKeepalive.action.START_OR_UPDATE"
		const val ACTION_UPDATE_NOTIFICATION = "uts.sdk.modules.hansKeepalive.action.UPDATE_NOTIFICATION"
		const val EXTRA_CONFIG_JSON = "config_json"
		/**
		 * Private and used only for the stop button's PendingIntent built in buildNotification.
		 */
		private const val ACTION_STOP_FROM_NOTIFICATION = "uts.sdk.modules.hansKeepalive.action.STOP_FROM_NOTIFICATION"
	}

	/**
	 * Timeout runnables run on the main thread, the same thread as the service callbacks, so the
	 * lock fields are only touched from one thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())
	private var wakeLock: PowerManager.WakeLock? = null
	private var wakeLockTimeoutRunnable: Runnable? = null
	/**
	 * Wall-clock acquire time and deadline, used only for reporting through publishRunningState.
	 */
	private var wakeLockAcquiredAt: Long? = null
	private var wakeLockTimeoutAt: Long? = null
	// 基于 SystemClock.elapsedRealtime 的到期时间；系统时间跳变不会影响到期判断。
	private var wakeLockTimeoutElapsedAt: Long? = null
	/**
	 * The timeout last requested; applyWakeLock compares it with the new config to decide whether
	 * to reacquire.
	 */
	private var wakeLockTimeoutMs: Long? = null
	private var wifiLock: WifiManager.WifiLock? = null
	private var wifiLockTimeoutRunnable: Runnable? = null
	private var wifiLockAcquiredAt: Long? = null
	private var wifiLockTimeoutAt: Long? = null
	private var wifiLockTimeoutElapsedAt: Long? = null
	private var wifiLockTimeoutMs: Long? = null
	/**
	 * Id last passed to startForeground, or null when not in foreground; lets enterForeground
	 * cancel the old notification when the configured id changes.
	 */
	private var activeNotificationId: Int? = null

	/**
	 * Handler delays count uptime, which pauses in deep sleep, so a lock timeout can be overdue;
	 * screen-on runs the elapsed-realtime check to catch it.
	 */
	private val screenReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent?) {
			when (intent?.action) {
				Intent.ACTION_SCREEN_OFF -> {
					KeepAliveRuntime.recordEvent(applicationContext, "screenOff")
				}

				Intent.ACTION_SCREEN_ON -> {
					releaseExpiredLocks()
					KeepAliveRuntime.recordEvent(applicationContext, "screenOn")
				}
			}
		}
	}

	override fun onCreate() {
		super.onCreate()
		val filter = IntentFilter().apply {
			addAction(Intent.ACTION_SCREEN_ON)
			addAction(Intent.ACTION_SCREEN_OFF)
		}
		// The export-flag overload exists only from API 33; older versions use the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			registerReceiver(screenReceiver, filter)
		}
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// Handled before the desired-state check so the notification button always leads to a stop
		// and never to a restart.
		if (intent?.action == ACTION_STOP_FROM_NOTIFICATION) {
			stopFromNotification(startId)
			return START_NOT_STICKY
		}
		val action = intent?.action
		// A null action is accepted because a sticky restart can deliver a null intent; that path
		// then restores the config from the store.
		if (action != null && action != ACTION_START_OR_UPDATE && action != ACTION_UPDATE_NOTIFICATION) {
			stopSelf(startId)
			return START_NOT_STICKY
		}
		if (!KeepAliveStore.isDesiredRunning(applicationContext)) {
			// 服务启动消息可能穿过上一轮停止请求；没有 desired 状态时必须自行收敛。
			stopSelf(startId)
			return START_NOT_STICKY
		}

		// Missing or blank JSON falls back to the persisted config; a null result from either
		// source becomes an exception and ends in failAndStop with code 9012011.
		val config = try {
			val rawJson = intent?.getStringExtra(EXTRA_CONFIG_JSON)
			(if (rawJson.isNullOrBlank()) KeepAliveStore.loadConfigForRestore(applicationContext)
			else KeepAliveNativeConfig.fromJson(rawJson))
			?: throw IllegalStateException("persisted keep alive configuration is missing or incompatible")
		} catch (error: Throwable) {
			failAndStop(
				9012011,
				error.message ?: "invalid persisted keep alive configuration",
				startId
			)
			return START_NOT_STICKY
		}

		// Foreground promotion comes before the locks, so a failed promotion never leaves a lock
		// held.
		try {
			enterForeground(config)
		} catch (error: Throwable) {
			val failure = KeepAliveFailureClassifier.foregroundPromotion(error)
			failAndStop(failure.code, failure.message, startId)
			return START_NOT_STICKY
		}

		// An update-only request rebuilds the notification but leaves any held locks and their
		// deadlines untouched.
		val isUpdateOnly = action == ACTION_UPDATE_NOTIFICATION
		if (!isUpdateOnly) {
			try {
				applyWakeLock(config.wakeLockEnabled, config.wakeLockTimeoutMs)
			} catch (error: Throwable) {
				failAndStop(
					9012005,
					error.message ?: "failed to acquire WakeLock",
					startId
				)
				return START_NOT_STICKY
			}
			try {
				applyWifiLock(config.wifiLockEnabled, config.wifiLockTimeoutMs)
			} catch (error: Throwable) {
				failAndStop(
					9012006,
					error.message ?: "failed to acquire Wi-Fi Lock",
					startId
				)
				return START_NOT_STICKY
			}
		}
		publishRunningState()
		if (isUpdateOnly) KeepAliveRuntime.recordEvent(applicationContext, "notificationUpdated")
		// START_STICKY lets the system restart the service, which then arrives here with a null
		// intent.
		return START_STICKY
	}

	override fun onBind(intent: Intent?): IBinder? = null

	/**
	 * The service is not stopped here; it only logs and records the event.
	 */
	override fun onTaskRemoved(rootIntent: Intent?) {
		KeepAliveRuntime.log("host task removed; foreground service remains under Android lifecycle control")
		KeepAliveRuntime.recordEvent(applicationContext, "taskRemoved")
		super.onTaskRemoved(rootIntent)
	}

	override fun onDestroy() {
		try {
			unregisterReceiver(screenReceiver)
		} catch (_: Throwable) {
			// 动态接收器可能从未注册；销毁路径必须继续完成资源释放。
		}
		releaseLocks()
		stopForegroundCompat()
		// Passes whether a run is still desired at destroy time, read after the locks and
		// foreground state are gone.
		KeepAliveRuntime.markServiceDestroyed(
			applicationContext,
			KeepAliveStore.isDesiredRunning(applicationContext)
		)
		super.onDestroy()
	}

	/**
	 * The channel is created on every call, and the previous id is captured before startForeground
	 * replaces it.
	 */
	private fun enterForeground(config: KeepAliveNativeConfig) {
		createNotificationChannel(config)
		val previousNotificationId = activeNotificationId
		val notification = buildNotification(config)
		if (Build.VERSION.SDK_INT >= 34) {
			// Android 14+ 需要在运行时指定前台服务类型 specialUse。
			startForeground(config.notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
		} else {
			startForeground(config.notificationId, notification)
		}
		activeNotificationId = config.notificationId

		// 变更 id 后必须主动移除旧通知，避免遗留一条不可管理的旧通知。
		if (previousNotificationId != null && previousNotificationId != config.notificationId) {
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
			notificationManager?.cancel(previousNotificationId)
		}
	}

	/**
	 * Re-creating a channel with an existing id updates its name and description, but not the
	 * importance chosen when it was first created.
	 */
	private fun createNotificationChannel(config: KeepAliveNativeConfig) {
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
			?: throw IllegalStateException("notification manager is unavailable")
		val channel = NotificationChannel(
			config.channelId,
			config.channelName,
			NotificationManager.IMPORTANCE_LOW
		).apply {
			description = config.channelDescription
			setShowBadge(false)
			enableVibration(false)
			setSound(null, null)
			lockscreenVisibility = Notification.VISIBILITY_PUBLIC
		}
		notificationManager.createNotificationChannel(channel)
	}

	private fun buildNotification(config: KeepAliveNativeConfig): Notification {
		val builder = Notification.Builder(this, config.channelId)
			.setSmallIcon(resolveSmallIcon(config))
			.setContentTitle(config.title)
			.setContentText(config.content)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setPriority(Notification.PRIORITY_LOW)

		if (Build.VERSION.SDK_INT >= 31) {
			// On API 31+ this shows the notification at once instead of allowing the system's
			// deferral for foreground-service notifications.
			builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
		}

		// Null when the package has no launcher activity; the notification then has no tap action.
		val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		if (launchIntent != null) {
			launchIntent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
			)
			launchIntent.putExtra(KeepAliveNotificationInteractionTracker.EXTRA_NOTIFICATION_CLICK, true)
			launchIntent.putExtra(KeepAliveNotificationInteractionTracker.EXTRA_CLICK_PAYLOAD, config.clickPayload)
			val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			// The notificationId request code keeps intents for different ids apart, and
			// FLAG_UPDATE_CURRENT replaces the extras so a new clickPayload takes effect.
			val contentIntent = PendingIntent.getActivity(
				this,
				config.notificationId,
				launchIntent,
				flags
			)
			builder.setContentIntent(contentIntent)
		}

		if (config.showStopAction) {
			val stopIntent = Intent(this, KeepAliveForegroundService::class.java)
				.setAction(ACTION_STOP_FROM_NOTIFICATION)
			val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			val stopPendingIntent = PendingIntent.getService(
				this,
				config.notificationId,
				stopIntent,
				flags
			)
			// icon 0：仅显示文本按钮。
			builder.addAction(0, config.stopActionText, stopPendingIntent)
		}

		return builder.build()
	}

	/**
	 * getIdentifier returns 0 when nothing matches; for example, a name found in neither drawable
	 * nor mipmap falls back to the app icon, and if that is 0, to the system sync icon.
	 */
	private fun resolveSmallIcon(config: KeepAliveNativeConfig): Int {
		val configuredName = config.smallIconResourceName
		// 依次查找 drawable、mipmap，再回退到应用图标和系统图标。
		val configuredIconId = if (configuredName != null) {
			resources.getIdentifier(configuredName, "drawable", packageName).takeIf { it != 0 }
				?: resources.getIdentifier(configuredName, "mipmap", packageName).takeIf { it != 0 }
		} else null
		if (configuredIconId != null) return configuredIconId
		val hostIconId = applicationInfo.icon.takeIf { it != 0 }
		if (hostIconId != null) return hostIconId
		return android.R.drawable.stat_notify_sync
	}

	/**
	 * Example: a held lock with timeout 60000 and a new config of 60000 returns early and keeps
	 * its original deadline; a new value of 120000 releases it and acquires a fresh one with a new
	 * deadline.
	 */
	private fun applyWakeLock(enabled: Boolean, timeoutMs: Long?) {
		if (!enabled) {
			releaseWakeLock()
			return
		}
		val heldLock = wakeLock
		if (heldLock?.isHeld == true && wakeLockTimeoutMs == timeoutMs) return
		releaseWakeLock()

		val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
			?: throw IllegalStateException("power manager is unavailable")
		val lock = powerManager.newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK,
			"${packageName}:hans-keepalive"
		)
		// Not reference counted, so a single release frees the lock no matter how many times it
		// was acquired.
		lock.setReferenceCounted(false)
		// A timed acquire is also released by the system at the timeout; the Handler callback
		// updates this service's state to match.
		if (timeoutMs == null) lock.acquire() else lock.acquire(timeoutMs)

		wakeLock = lock
		wakeLockAcquiredAt = System.currentTimeMillis()
		wakeLockTimeoutMs = timeoutMs
		wakeLockTimeoutAt = KeepAliveLockTimeoutPolicy.deadline(wakeLockAcquiredAt!!, timeoutMs)
		// The elapsed-realtime deadline does not move when the wall clock changes;
		// releaseExpiredLocks compares against it.
		wakeLockTimeoutElapsedAt = KeepAliveLockTimeoutPolicy.deadline(
			SystemClock.elapsedRealtime(),
			timeoutMs
		)
		scheduleWakeLockTimeout(lock, timeoutMs)
	}

	/**
	 * WifiLock has no timed acquire, so its timeout depends only on the Handler callback and the
	 * screen-on check.
	 */
	private fun applyWifiLock(enabled: Boolean, timeoutMs: Long?) {
		if (!enabled) {
			releaseWifiLock()
			return
		}
		val heldLock = wifiLock
		if (heldLock?.isHeld == true && wifiLockTimeoutMs == timeoutMs) return
		releaseWifiLock()

		val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
			?: throw IllegalStateException("Wi-Fi manager is unavailable")
		// WIFI_MODE_FULL_HIGH_PERF is deprecated on newer API levels, so the warning is
		// suppressed.
		@Suppress("DEPRECATION")
		val lockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF
		val lock = wifiManager.createWifiLock(lockMode, "${packageName}:hans-keepalive-wifi")
		lock.setReferenceCounted(false)
		lock.acquire()

		wifiLock = lock
		wifiLockAcquiredAt = System.currentTimeMillis()
		wifiLockTimeoutMs = timeoutMs
		wifiLockTimeoutAt = KeepAliveLockTimeoutPolicy.deadline(wifiLockAcquiredAt!!, timeoutMs)
		wifiLockTimeoutElapsedAt = KeepAliveLockTimeoutPolicy.deadline(
			SystemClock.elapsedRealtime(),
			timeoutMs
		)
		scheduleWifiLockTimeout(lock, timeoutMs)
	}

	/**
	 * The runnable captures this exact lock; if the lock is later replaced, expireWakeLock sees a
	 * different instance and does nothing.
	 */
	private fun scheduleWakeLockTimeout(lock: PowerManager.WakeLock, timeoutMs: Long?) {
		if (timeoutMs == null) return
		val runnable = Runnable { expireWakeLock(lock) }
		wakeLockTimeoutRunnable = runnable
		mainHandler.postDelayed(runnable, timeoutMs)
	}

	private fun scheduleWifiLockTimeout(lock: WifiManager.WifiLock, timeoutMs: Long?) {
		if (timeoutMs == null) return
		val runnable = Runnable { expireWifiLock(lock) }
		wifiLockTimeoutRunnable = runnable
		mainHandler.postDelayed(runnable, timeoutMs)
	}

	/**
	 * isHeld is read live, so a WakeLock already released by its system timeout is reported as not
	 * held even before the callback runs.
	 */
	private fun publishRunningState() {
		val isWakeLockHeld = wakeLock?.isHeld == true
		val isWifiLockHeld = wifiLock?.isHeld == true
		KeepAliveRuntime.markRunning(
			applicationContext,
			isWakeLockHeld,
			wakeLockAcquiredAt,
			wakeLockTimeoutAt,
			isWifiLockHeld,
			wifiLockAcquiredAt,
			wifiLockTimeoutAt
		)
	}

	private fun releaseLocks() {
		releaseWakeLock()
		releaseWifiLock()
	}

	/**
	 * Runs on screen-on; a lock whose elapsed deadline has passed is expired here even if its
	 * delayed callback has not fired yet.
	 */
	private fun releaseExpiredLocks() {
		val nowElapsed = SystemClock.elapsedRealtime()
		wakeLock?.takeIf { lock ->
			KeepAliveLockTimeoutPolicy.hasExpired(nowElapsed, wakeLockTimeoutElapsedAt)
		}?.let { expireWakeLock(it) }
		wifiLock?.takeIf { lock ->
			KeepAliveLockTimeoutPolicy.hasExpired(nowElapsed, wifiLockTimeoutElapsedAt)
		}?.let { expireWifiLock(it) }
	}

	/**
	 * The identity check ignores callbacks for a lock that has already been released or replaced.
	 */
	private fun expireWakeLock(lock: PowerManager.WakeLock) {
		if (wakeLock !== lock) return
		KeepAliveRuntime.log("WakeLock reached its configured timeout")
		KeepAliveRuntime.recordEvent(applicationContext, "wakeLockTimedOut")
		releaseWakeLock()
		publishRunningState()
	}

	private fun expireWifiLock(lock: WifiManager.WifiLock) {
		if (wifiLock !== lock) return
		KeepAliveRuntime.log("Wi-Fi Lock reached its configured timeout")
		KeepAliveRuntime.recordEvent(applicationContext, "wifiLockTimedOut")
		releaseWifiLock()
		publishRunningState()
	}

	private fun releaseWakeLock() {
		// The pending timeout is removed first so it cannot fire after this release.
		wakeLockTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
		wakeLockTimeoutRunnable = null
		// 先摘除引用再释放系统资源；即使 release 抛出，也不会让后续状态刷新继续引用异常对象。
		val lockToRelease = wakeLock
		wakeLock = null
		wakeLockAcquiredAt = null
		wakeLockTimeoutAt = null
		wakeLockTimeoutElapsedAt = null
		wakeLockTimeoutMs = null
		if (lockToRelease != null) {
			try {
				if (lockToRelease.isHeld) lockToRelease.release()
			} catch (error: Throwable) {
				// 释放失败只记录日志，不阻断后续停止流程。
				KeepAliveRuntime.log("release WakeLock failed: ${error.message ?: error}")
			}
		}
	}

	private fun releaseWifiLock() {
		wifiLockTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
		wifiLockTimeoutRunnable = null
		// 先摘除引用再释放系统资源，释放异常只记录日志。
		val lockToRelease = wifiLock
		wifiLock = null
		wifiLockAcquiredAt = null
		wifiLockTimeoutAt = null
		wifiLockTimeoutElapsedAt = null
		wifiLockTimeoutMs = null
		if (lockToRelease != null) {
			try {
				if (lockToRelease.isHeld) lockToRelease.release()
			} catch (error: Throwable) {
				KeepAliveRuntime.log("release Wi-Fi Lock failed: ${error.message ?: error}")
			}
		}
	}

	/**
	 * If persisting the stop fails, the service records the error and keeps running, so the stored
	 * request and the running service do not disagree.
	 */
	private fun stopFromNotification(startId: Int) {
		try {
			KeepAliveStore.clearStartRequest(applicationContext)
		} catch (error: Throwable) {
			KeepAliveRuntime.markOperationFailed(
				applicationContext,
				9012011,
				error.message ?: "failed to persist notification stop request"
			)
			return
		}
		// Order: mark stopping, free locks, drop foreground and notification, mark stopped, then
		// stop.
		KeepAliveRuntime.markStopping(applicationContext)
		releaseLocks()
		stopForegroundCompat()
		KeepAliveRuntime.markStopped(applicationContext)
		stopSelf(startId)
	}

	/**
	 * Uses the safe clearing variant so a storage error cannot interrupt the cleanup and stop
	 * below.
	 */
	private fun failAndStop(code: Int, message: String, startId: Int) {
		KeepAliveRuntime.log("service failure: $message")
		KeepAliveStore.clearStartRequestSafely(applicationContext)
		releaseLocks()
		KeepAliveRuntime.markFailed(applicationContext, code, message)
		stopForegroundCompat()
		stopSelf(startId)
	}

	private fun stopForegroundCompat() {
		// STOP_FOREGROUND_REMOVE also removes the ongoing notification.
		stopForeground(STOP_FOREGROUND_REMOVE)
		// 通知已随前台状态移除，清空记录避免之后错误取消旧通知。
		activeNotificationId = null
	}
}
