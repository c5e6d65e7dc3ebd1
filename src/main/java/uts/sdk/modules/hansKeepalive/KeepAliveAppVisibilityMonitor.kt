/*
 * Counts started activities through lifecycle callbacks. It records "appForeground" when the count
 * rises from zero and "appBackground" when it falls to zero, except across a configuration-change
 * stop and restart. Activity starts and resumes are also passed to
 * KeepAliveNotificationInteractionTracker.consume. Nothing is counted until ensureRegistered has
 * run with the Application, and later calls to it return early.
 */
package uts.sdk.modules.hansKeepalive

import android.app.Activity
import android.app.Application
import android.os.Bundle

object KeepAliveAppVisibilityMonitor : Application.ActivityLifecycleCallbacks {
	private var registered = false;
	private var startedActivities = 0;
	private var configurationChange = false;

	/**
	 * Synchronized so concurrent first calls still register this object with the Application only
	 * once.
	 */
	@Synchronized
	fun ensureRegistered(application: Application) {
		if (registered) return;
		application.registerActivityLifecycleCallbacks(this);
		registered = true;
	}

	override fun onActivityStarted(activity: Activity) {
		KeepAliveNotificationInteractionTracker.consume(activity);
		val previousCount = startedActivities;
		startedActivities++;
		if (previousCount == 0 && !configurationChange) {
			KeepAliveRuntime.recordEvent(activity.applicationContext, "appForeground");
		}
		// Cleared after every start, so the flag suppresses only the first start after a
		// configuration-change stop. For example, on rotation the stop sets it and the count goes
		// 1→0 with no event, then the restart goes 0→1 with no event.
		configurationChange = false;
	}

	override fun onActivityStopped(activity: Activity) {
		// Clamped at zero so a stop without a matching counted start cannot push the count
		// negative.
		startedActivities = (startedActivities - 1).coerceAtLeast(0);
		configurationChange = activity.isChangingConfigurations;
		if (startedActivities == 0 && !configurationChange) {
			KeepAliveRuntime.recordEvent(activity.applicationContext, "appBackground");
		}
	}

	// Notification interactions are also acknowledged when an activity resumes.
	override fun onActivityResumed(activity: Activity) {
		KeepAliveNotificationInteractionTracker.consume(activity);
	}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
	override fun onActivityDestroyed(activity: Activity) {}
	override fun onActivityPaused(activity: Activity) {}
	override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {}
	override fun onActivityPostDestroyed(activity: Activity) {}
	override fun onActivityPostPaused(activity: Activity) {}
	override fun onActivityPostResumed(activity: Activity) {}
	override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {}
	override fun onActivityPostStarted(activity: Activity) {}
	override fun onActivityPostStopped(activity: Activity) {}
	override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {}
	override fun onActivityPreDestroyed(activity: Activity) {}
	override fun onActivityPrePaused(activity: Activity) {}
	override fun onActivityPreResumed(activity: Activity) {}
	override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {}
	override fun onActivityPreStarted(activity: Activity) {}
	override fun onActivityPreStopped(activity: Activity) {}
	override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
}
