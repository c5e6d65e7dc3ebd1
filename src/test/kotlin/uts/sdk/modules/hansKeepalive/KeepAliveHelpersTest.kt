/*
 * Checks the keep-alive module's helpers for permission, settings, diagnostics, manufacturer and
 * logging against a simulated device. Each test resets the host and shows a page, then shapes
 * device state through Robolectric shadows before calling the JS-facing or the Kotlin function.
 * Callback-based calls write into the shared answers list, which tests read in order, so they can
 * check that success and complete receive one object. Settings tests turn on checkActivities(true)
 * so that only intents with a registered screen start, which exposes each fallback step.
 */
package uts.sdk.modules.hansKeepalive

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.numberEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
class KeepAliveHelpersTest {
  /**
   * Collects callback arguments in arrival order; JUnit makes a fresh list for each test.
   */
  private val answers = mutableListOf<Any>()
  private val packageName: String
    get() = Host.app.packageName

  @Before
  fun setUp() {
    Host.reset()
    Host.showPage()
  }

  private inline fun <reified T> service(): T = Host.app.getSystemService(T::class.java)!!

  private fun appDetails() = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))

  private fun standardBattery() = Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", Uri.fromParts("package", packageName, null))

  /**
   * Sends success, fail and complete alike into answers, so the last entry is whichever callback
   * ran last.
   */
  private fun systemSettingsOptions() = OpenSystemSettingsOptions({ answers += it }, { answers += it }, { answers += it })

  /**
   * Throws ClassCastException if the last answer was a failure rather than a result.
   */
  private fun lastDestination(): String = (answers.last() as OpenSystemSettingsResult).destination

  @Test
  fun checkNotificationPermissionReportsWhatTheSystemHolds() {
    // Before any request the status is notDetermined, and channelEnabled is null while the
    // keep-alive channel does not yet exist.
    val unasked = checkNotificationPermissionByJs()
    assertEquals("notDetermined", unasked.status)
    assertTrue(unasked.required && unasked.declared && unasked.notificationsEnabled)
    assertNull(unasked.channelEnabled)
    Host.grantNotifications()
    // Starting keep-alive and running the service it asked for creates the channel, so
    // channelEnabled then reads true.
    startKeepAlive(StartKeepAliveOptions())
    Robolectric.buildService(KeepAliveForegroundService::class.java, shadowOf(Host.app).nextStartedService).create().startCommand(0, 1)
    val granted = checkNotificationPermission()
    assertEquals("granted", granted.status)
    assertEquals(true, granted.channelEnabled)
  }

  @Test
  fun requestNotificationPermissionAsksThroughTheHostBridge() {
    val page = UTSAndroid.getUniActivity()!!
    val options = RequestNotificationPermissionOptionsJSONObject()
    options.success = UTSCallback { args -> answers += args[0]!! }
    options.complete = UTSCallback { args -> answers += args[0]!! }
    requestNotificationPermissionByJs(options)
    // The request is made on the page Activity through the host bridge, and the answer is fed back
    // the way the host forwards it.
    val asked = shadowOf(page).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    // A denial with no rationale to show is read as do-not-ask-again.
    shadowOf(Host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
    UTSAndroid.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    val denied = answers[0] as NotificationPermissionResult
    assertEquals("denied", denied.status)
    assertEquals(true, denied.doNotAskAgain)
    assertTrue(answers[1] === denied)
    // The denial and its do-not-ask-again flag are kept for later checks.
    assertEquals("denied", checkNotificationPermission().status)
    assertEquals(true, checkNotificationPermission().doNotAskAgain)

    answers.clear()
    requestNotificationPermissionByJs(options)
    val again = shadowOf(page).lastRequestedPermission
    Host.grantNotifications()
    UTSAndroid.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals("granted", (answers[0] as NotificationPermissionResult).status)
    answers.clear()
    // With the permission already held, the call answers at once and asks nothing, so the last
    // request is still the earlier one.
    requestNotificationPermissionByJs(options)
    assertEquals("granted", (answers[0] as NotificationPermissionResult).status)
    assertTrue(shadowOf(page).lastRequestedPermission === again)

    // Without the permission and with no page, the call fails with 9012009, and complete receives
    // the same object as fail.
    shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    UTSAndroid.setUniActivity(null)
    requestNotificationPermission(RequestNotificationPermissionOptions(fail = { answers += it }, complete = { answers += it }))
    assertEquals(9012009, (answers.last() as KeepAliveFail).errCode)
    assertTrue(answers[answers.size - 2] === answers.last())
  }

  @Test
  fun batteryOptimizationIsReadAndItsSettingsOpen() {
    // Reads PowerManager's ignoring flag for this package, which stays false until the shadow sets
    // it.
    assertFalse(isIgnoringBatteryOptimizationsByJs())
    shadowOf(service<PowerManager>()).setIgnoringBatteryOptimizations(packageName, true)
    assertTrue(isIgnoringBatteryOptimizations())

    openBatteryOptimizationSettingsByJs(OpenSystemSettingsOptionsJSONObject().apply { success = UTSCallback { args -> answers += args[0]!! } })
    val opened = answers.single() as OpenSystemSettingsResult
    assertEquals("batteryOptimization", opened.target)
    assertEquals("batteryOptimization", opened.destination)
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(Host.app).nextStartedActivity.action)

    // With nothing registered, the battery settings screen cannot start and the call fails with
    // 9012007; registering the app details screen makes that screen the fallback.
    shadowOf(Host.app).checkActivities(true)
    openBatteryOptimizationSettings(systemSettingsOptions())
    assertEquals(9012007, (answers.last() as KeepAliveFail).errCode)
    Host.addScreen(appDetails())
    openBatteryOptimizationSettings(systemSettingsOptions())
    assertEquals("applicationDetails", lastDestination())
  }

  @Test
  fun openNotificationSettingsFallsBackFromTheChannelPage() {
    // The first choice is the channel page for the keep-alive channel.
    openNotificationSettingsByJs(OpenSystemSettingsOptionsJSONObject().apply { success = UTSCallback { args -> answers += args[0]!! } })
    assertEquals("notification", (answers.single() as OpenSystemSettingsResult).target)
    assertEquals("notificationChannel", lastDestination())
    val channelPage = shadowOf(Host.app).nextStartedActivity
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channelPage.action)
    assertEquals("hans_android_keepalive", channelPage.getStringExtra(Settings.EXTRA_CHANNEL_ID))

    // Under checkActivities(true) the channel page no longer resolves; the app details screen is
    // used until the app notification page is registered, and that page is then preferred.
    shadowOf(Host.app).checkActivities(true)
    Host.addScreen(appDetails())
    openNotificationSettings(systemSettingsOptions())
    assertEquals("applicationDetails", lastDestination())
    Host.addScreen(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS))
    openNotificationSettings(systemSettingsOptions())
    assertEquals("applicationNotifications", lastDestination())
  }

  @Test
  fun backgroundDiagnosticsReadTheDeviceState() {
    shadowOf(service<ActivityManager>()).setBackgroundRestricted(true)
    val power = shadowOf(service<PowerManager>())
    power.setIsPowerSaveMode(true)
    power.setIsDeviceIdleMode(true)
    power.setIsInteractive(false)
    shadowOf(service<UsageStatsManager>()).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)
    // Level 45 on a scale of 50 becomes batteryLevel 90, a percentage.
    Host.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
      .putExtra(BatteryManager.EXTRA_LEVEL, 45)
      .putExtra(BatteryManager.EXTRA_SCALE, 50))
    val connectivity = service<ConnectivityManager>()
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // Encoded into the exit record and decoded back by the diagnostics, so the fields checked
    // below must survive the codec round trip.
    val summary = KeepAliveNativeProcessStateSummary(1, "running", true, true, false, 1_000)
    shadowOf(service<ActivityManager>()).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
      .setProcessName(Application.getProcessName()).setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setDescription("lmkd")
      .setTimestamp(5_000).setPid(42).setStatus(0).setProcessStateSummary(KeepAliveProcessStateSummaryCodec.encode(summary)).build())
    // lastProcessExit still reports the earlier low-memory exit of this process, not this later
    // crash of another process.
    shadowOf(service<ActivityManager>()).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
      .setProcessName(Application.getProcessName() + ":remote").setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(6_000).build())

    val diagnostics = getBackgroundDiagnosticsByJs()
    assertTrue(diagnostics.backgroundRestricted && diagnostics.powerSaveMode && diagnostics.deviceIdleMode)
    assertFalse(diagnostics.interactive || diagnostics.ignoringBatteryOptimizations)
    assertEquals("rare", diagnostics.standbyBucket)
    // STANDBY_BUCKET_RARE is 40 in Android, reported both as the name rare and as the raw value.
    assertTrue(numberEquals(diagnostics.standbyBucketValue!!, 40))
    assertTrue(diagnostics.charging)
    assertTrue(numberEquals(diagnostics.batteryLevel!!, 90))
    assertTrue(diagnostics.networkConnected)
    assertEquals(false, diagnostics.activeNetworkRoaming)
    assertTrue(diagnostics.exitHistoryAvailable)
    val exit = diagnostics.lastProcessExit!!
    assertEquals("lowMemory", exit.reason)
    // reasonCode 3 is ApplicationExitInfo.REASON_LOW_MEMORY, mapped to the name lowMemory.
    assertTrue(numberEquals(exit.reasonCode, 3) && numberEquals(exit.pid, 42) && numberEquals(exit.timestamp, 5_000))
    assertEquals("lmkd", exit.description)
    val decoded = exit.processStateSummary!!
    assertEquals("running", decoded.status)
    assertTrue(decoded.desiredRunning && decoded.wakeLockHeld && !decoded.wifiLockHeld)
    assertTrue(numberEquals(decoded.updatedAt, 1_000))
  }

  @Test
  fun backgroundReadinessScoresWhatStandsInTheWay() {
    Host.grantNotifications()
    // With the permission held, active battery optimization and power save mode give two warnings
    // in that order and a score of 80, and ready stays true.
    shadowOf(service<PowerManager>()).setIsPowerSaveMode(true)
    val warned = getBackgroundReadinessByJs()
    assertTrue(warned.ready)
    assertTrue(numberEquals(warned.score, 80))
    assertEquals(listOf("batteryOptimizationActive", "powerSaveModeActive"), warned.issues.map { it.code })
    assertTrue(warned.issues.all { it.severity == "warning" })

    // Losing the permission adds a blocker that comes first in the list and makes ready false; its
    // action points to notification settings.
    shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val blocked = getBackgroundReadiness()
    assertFalse(blocked.ready)
    val blocker = blocked.issues.first()
    assertEquals(listOf("notificationPermissionNotGranted", "blocker", "notificationSettings"), listOf(blocker.code, blocker.severity, blocker.action))
  }

  @Test
  fun manufacturerBackgroundInfoNamesTheFamily() {
    // Manufacturer and brand differ here; the family is resolved from them, while brand is
    // reported as given.
    Host.onDevice("Xiaomi", "Redmi")
    val xiaomi = getManufacturerBackgroundInfoByJs()
    assertEquals(listOf("xiaomi", "supported", "autoStart", "https://dontkillmyapp.com/xiaomi", "dontKillMyApp"),
      listOf(xiaomi.family, xiaomi.supportLevel, xiaomi.recommendedTarget, xiaomi.helpUrl, xiaomi.helpSource))
    assertTrue(xiaomi.manufacturerSettingsRecommended)
    assertEquals("Redmi", xiaomi.brand)
    // A device outside the known families falls to the aosp family, with standard support, the
    // battery target and no manufacturer settings recommended.
    Host.onDevice("Google", "google")
    val pixel = getManufacturerBackgroundInfo()
    assertEquals(listOf("aosp", "standard", "battery"), listOf(pixel.family, pixel.supportLevel, pixel.recommendedTarget))
    assertFalse(pixel.manufacturerSettingsRecommended)
  }

  @Test
  fun manufacturerSettingsOpenTheFirstScreenThatStarts() {
    // Only the registered auto-start component can start, so the recommended target opens it
    // directly without a fallback.
    shadowOf(Host.app).checkActivities(true)
    Host.onDevice("Xiaomi")
    val autoStart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    shadowOf(Host.app.packageManager).addActivityIfNotPresent(autoStart)
    openManufacturerBackgroundSettingsByJs(OpenManufacturerBackgroundSettingsOptionsJSONObject().apply { success = UTSCallback { args -> answers += args[0]!! } })
    val xiaomi = answers.single() as OpenManufacturerBackgroundSettingsResult
    assertEquals(autoStart.flattenToString(), xiaomi.destination)
    assertEquals(listOf("xiaomi", "recommended", "autoStart"), listOf(xiaomi.family, xiaomi.requestedTarget, xiaomi.openedTarget))
    assertFalse(xiaomi.fallbackUsed)
    assertEquals(autoStart, shadowOf(Host.app).nextStartedActivity.component)

    Host.onDevice("Google")
    val open = { target: String? -> openManufacturerBackgroundSettings(OpenManufacturerBackgroundSettingsOptions(target, { answers += it }, { answers += it })) }
    // The aosp family has no battery screen registered yet, so this fails with 9012007; an unknown
    // target fails with 9012002 and starts nothing.
    open("battery")
    assertEquals(9012007, (answers.last() as KeepAliveFail).errCode)
    open("wifi")
    assertEquals(9012002, (answers.last() as KeepAliveFail).errCode)
    assertNull(shadowOf(Host.app).nextStartedActivity)
    // Once the standard per-app battery screen resolves, a null target takes the family's battery
    // target and opens it.
    Host.addScreen(standardBattery())
    open(null)
    val pixel = answers.last() as OpenManufacturerBackgroundSettingsResult
    assertEquals(listOf("battery", "standardPerAppBattery"), listOf(pixel.openedTarget, pixel.destination))
    assertFalse(pixel.fallbackUsed)
  }

  @Test
  fun manufacturerHelpOpensTheFamilyPage() {
    Host.onDevice("Xiaomi")
    openManufacturerBackgroundHelpByJs(OpenManufacturerBackgroundHelpOptionsJSONObject().apply { success = UTSCallback { args -> answers += args[0]!! } })
    val help = answers.single() as OpenManufacturerBackgroundHelpResult
    // The app label is appended as the app query parameter of the family's help page, which is
    // then opened with ACTION_VIEW.
    val label = Host.app.applicationInfo.loadLabel(Host.app.packageManager).toString()
    assertEquals("https://dontkillmyapp.com/xiaomi?app=$label", help.url)
    assertEquals(listOf("xiaomi", "dontKillMyApp"), listOf(help.family, help.source))
    val opened = shadowOf(Host.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals(help.url, opened.dataString)
  }

  @Test
  fun logFlagTurnsTheModuleAndRuntimeLoggingOnAndOff() {
    // Each tag's log holds only the lines written while logging was on; the module's dlog writes
    // to console with a prefix, and the runtime writes to its own tag.
    setLogEnabledByJs(true)
    assertTrue(isLogEnabledByJs())
    dlog("module on")
    KeepAliveRuntime.log("runtime on")
    setLogEnabled(false)
    assertFalse(isLogEnabled())
    dlog("module off")
    KeepAliveRuntime.log("runtime off")
    assertEquals(listOf("[hans-keepalive] module on"), ShadowLog.getLogsForTag("console").map { it.msg })
    assertEquals(listOf("runtime on"), ShadowLog.getLogsForTag("hans-keepalive").map { it.msg })
  }
}
