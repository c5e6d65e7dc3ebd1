/*
 * Turns a notification click flagged in an activity's intent into one emitted event. The
 * synchronized consume reads the payload, records the click through KeepAliveEventStore and passes
 * the result to KeepAliveRuntime.emitEvent. If recording throws, it emits an event built in memory
 * instead.
 */
package uts.sdk.modules.hansKeepalive

import android.app.Activity

object KeepAliveNotificationInteractionTracker {
	const val EXTRA_CLICK_PAYLOAD = "uts.sdk.modules.hansKeepalive.extra.CLICK_PAYLOAD"
	const val EXTRA_NOTIFICATION_CLICK = "uts.sdk.modules.hansKeepalive.extra.NOTIFICATION_CLICK"

	@Synchronized
	fun consume(activity: Activity) {
		val intent = activity.intent ?: return
		if (!intent.getBooleanExtra(EXTRA_NOTIFICATION_CLICK, false)) {
			return
		}
		val payload = intent.getStringExtra(EXTRA_CLICK_PAYLOAD)
		// Removing both extras makes later calls on the same intent return early, so each click is
		// emitted once.
		intent.removeExtra(EXTRA_NOTIFICATION_CLICK)
		intent.removeExtra(EXTRA_CLICK_PAYLOAD)
		val context = activity.applicationContext
		val event = try {
			KeepAliveEventStore.recordNotificationInteraction(context!!, payload)
		} catch (error: Throwable) {
			KeepAliveRuntime.log("record notification interaction failed: ${error.message ?: error}")
			// Fall back to an in-memory event so the click is still delivered
			KeepAliveNativeEvent(
				"unpersisted-${System.currentTimeMillis()}",
				"notificationClicked",
				System.currentTimeMillis(),
				null,
				null,
				payload
			)
		}
		KeepAliveRuntime.emitEvent(event)
	}
}
