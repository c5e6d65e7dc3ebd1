/*
 * Plays the Android side for the module tests under Robolectric. reset clears the module
 * singletons' static state, and showPage installs a page Activity on the bridge. The remaining
 * helpers shape the device: they grant permissions, register a launcher Activity, set maker and
 * brand, and make intents resolve. Tests call reset first, then showPage, before any module call.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import uts.sdk.modules.austinAppBadge.AppBadgeNative
import uts.sdk.modules.hansKeepalive.KeepAliveAppVisibilityMonitor
import uts.sdk.modules.hansKeepalive.KeepAliveRuntime
import uts.sdk.modules.hansKeepalive.clearKeepAliveEvents
import uts.sdk.modules.hansKeepalive.eventCallbacks
import uts.sdk.modules.hansKeepalive.localLogEnabled
import uts.sdk.modules.hansKeepalive.nativeEventListenerAttached
import uts.sdk.modules.hansKeepalive.nativeListenerAttached
import uts.sdk.modules.hansKeepalive.stateCallbacks

/** The host's part in the tests: one process whose module state Robolectric keeps between tests. */
object Host {
  val app: Application
    get() = RuntimeEnvironment.getApplication()

  /**
   * Each test must call this first; otherwise a page, a pending permission callback, a listener or
   * a log flag left by an earlier test would carry over.
   */
  fun reset() {
    clear(UTSAndroid, "activity" to null, "appContext" to null, "pendingPermissionRequest" to null)
    clear(AppBadgeNative, "pendingPermissionCallback" to null)
    clear(KeepAliveRuntime, "listener" to null, "eventListener" to null, "logEnabled" to false, "appContext" to null)
    clear(KeepAliveAppVisibilityMonitor, "registered" to false, "startedActivities" to 0, "configurationChange" to false)
    stateCallbacks = UTSArray()
    eventCallbacks = UTSArray()
    nativeListenerAttached = false
    nativeEventListenerAttached = false
    localLogEnabled = false
    // Called only after the fields above are cleared, so it acts on the freshly reset runtime.
    KeepAliveRuntime.markStopped(app)
  }

  /** Shows a page Activity and hands it to the bridge, as the host does; events start empty. */
  fun showPage(): ActivityController<Activity> {
    val page = Robolectric.buildActivity(Activity::class.java).setup()
    UTSAndroid.setUniActivity(page.get())
    clearKeepAliveEvents()
    return page
  }

  fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  /** The host app's launcher Activity. */
  fun addLauncherActivity() {
    // The launcher entry is the plain Activity class, so code reading the launch component gets
    // Activity::class.java.name, which the badge tests expect in the vendor extras.
    val launcher = ComponentName(app.packageName, Activity::class.java.name)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  /** The device's maker and brand. */
  fun onDevice(manufacturer: String, brand: String = manufacturer) {
    ShadowBuild.setManufacturer(manufacturer)
    ShadowBuild.setBrand(brand)
  }

  /** The system has a screen that answers this intent. */
  fun addScreen(intent: Intent) {
    // Registering a ResolveInfo lets startActivity with this intent succeed even while
    // checkActivities(true) is on.
    val screen = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Screen" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(intent, screen)
  }

  /**
   * Writes each named field with set(null, value), so every name must be a static field of the
   * owner's class, which is how a Kotlin object stores its properties; a misspelled name throws
   * NoSuchFieldException.
   */
  private fun clear(owner: Any, vararg values: Pair<String, Any?>) {
    for ((name, value) in values) {
      owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
  }
}
