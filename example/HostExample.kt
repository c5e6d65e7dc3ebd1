// The host's part, played under Robolectric as the device: a uni-app x page calls the two modules as
// its script would, and each result is printed with JSON.stringify. Run it with
// mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
import android.Manifest
import android.app.Activity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.austinAppBadge.BadgeCountOptionsJSONObject
import uts.sdk.modules.austinAppBadge.getBadgeSupportInfoByJs
import uts.sdk.modules.austinAppBadge.setBadgeCountByJs
import uts.sdk.modules.hansKeepalive.KeepAliveForegroundService
import uts.sdk.modules.hansKeepalive.KeepAliveNotificationOptions
import uts.sdk.modules.hansKeepalive.StartKeepAliveOptionsJSONObject
import uts.sdk.modules.hansKeepalive.getKeepAliveStateByJs
import uts.sdk.modules.hansKeepalive.startKeepAliveByJs
import uts.sdk.modules.hansKeepalive.stopKeepAliveByJs

/**
 * Robolectric stands in for the device, so the page, the permission grant and the started service
 * below are all simulated inside this one JVM process.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun runPage() {
    val application = RuntimeEnvironment.getApplication()
    // The host shows a page and hands it to the bridge; the user has allowed notifications.
    UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    // Granting before the badge calls matters: with the permission held and autoCreateNotification
    // on, setBadgeCount can post its notification instead of failing for want of a strategy.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    println("getBadgeSupportInfo: " + JSON.stringify(getBadgeSupportInfoByJs()))
    val badge = BadgeCountOptionsJSONObject()
    badge.count = 3
    badge.autoCreateNotification = true
    // A count of 3 with the permission above gives appliedCount 3 and a posted badge notification.
    println("setBadgeCount: " + JSON.stringify(setBadgeCountByJs(badge)))

    val start = StartKeepAliveOptionsJSONObject()
    start.notification = KeepAliveNotificationOptions(title = "Syncing files")
    start.success = UTSCallback { args -> println("startKeepAlive success: " + JSON.stringify(args[0])) }
    // Under Robolectric a requested service is only recorded as started; it runs once the next
    // step builds it, creates it and delivers startCommand with flags 0 and start id 1.
    startKeepAliveByJs(start)
    // Android starts the service that startForegroundService asked for.
    val service = Robolectric.buildService(KeepAliveForegroundService::class.java, shadowOf(application).nextStartedService)
      .create()
      .startCommand(0, 1)
    // Read after create and startCommand, so it sees the service while it runs.
    println("getKeepAliveState: " + JSON.stringify(getKeepAliveStateByJs()))

    stopKeepAliveByJs()
    // Robolectric never tears the service down by itself, so it is destroyed here after
    // stopKeepAliveByJs and before the final state read.
    service.destroy()
    println("getKeepAliveState after stop: " + JSON.stringify(getKeepAliveStateByJs()))
  }
}
