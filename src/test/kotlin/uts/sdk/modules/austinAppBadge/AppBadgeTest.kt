/*
 * Exercises the badge module's entry points on a simulated device. Each test resets the host and
 * shows a page, then calls the JS-facing or Kotlin functions. It checks both the returned
 * UTSJSONObject and what Android recorded: posted notifications, broadcasts, started Activities
 * and provider calls. A content provider registered under the launcher authority records vendor
 * badge calls in a shared list that setUp empties. Permission prompts are driven by hand: the
 * page's next started Activity is built as BadgePermissionRequestActivity, and its result is
 * delivered directly.
 */
package uts.sdk.modules.austinAppBadge

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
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
import uts.sdk.modules.Host

/** The Huawei launcher's badge provider: the system's part. */
class HuaweiLauncherProvider : ContentProvider() {
  /**
   * Records the method and extras of every call so tests can read them back; it returns no result
   * Bundle.
   */
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    calls += method to extras!!
    return null
  }

  override fun onCreate() = true
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? = null
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    /**
     * Shared by every provider instance and every test, so setUp must clear it before each run.
     */
    val calls = mutableListOf<Pair<String, Bundle>>()
  }
}

@RunWith(RobolectricTestRunner::class)
class AppBadgeTest {
  private lateinit var page: Activity
  private val notifications: NotificationManager
    get() = Host.app.getSystemService(NotificationManager::class.java)!!

  @Before
  fun setUp() {
    Host.reset()
    page = Host.showPage().get()
    HuaweiLauncherProvider.calls.clear()
  }

  /**
   * Casts the result to UTSJSONObject and reads one key; a result of any other type throws
   * ClassCastException.
   */
  private fun Any?.of(key: String): Any? = (this as UTSJSONObject).getAny(key)

  /**
   * Reads one entry of the result's debug map; a result without a debug entry fails the cast.
   */
  private fun debug(result: Any?, key: String): Any? = (result.of("debug") as Map<*, *>)[key]

  /**
   * Looks up the active notification with this id in the NotificationManager shadow, or null when
   * none is posted.
   */
  private fun posted(id: Int): Notification? = shadowOf(notifications).getNotification(id)

  @Test
  fun getBadgeSupportInfoReportsTheBrandFamilyAndStrategy() {
    Host.onDevice("HUAWEI")
    val info = getBadgeSupportInfoByJs()
    assertEquals(true, info.of("supported"))
    assertEquals("HUAWEI", info.of("brand"))
    assertEquals(35, info.of("sdkInt"))
    assertEquals("android-huawei-badge", info.of("supportType"))
    assertEquals("number", info.of("badgeMode"))
    assertEquals(true, info.of("canSetBadgeDirectly"))
    assertEquals("request-permission", info.of("recommendedStrategy"))
    Host.grantNotifications()
    assertEquals("vendor-direct+notification", getBadgeSupportInfo().of("recommendedStrategy"))
    // With no page Activity on the bridge, support is reported as unavailable whatever the brand.
    UTSAndroid.setUniActivity(null)
    val unavailable = getBadgeSupportInfo()
    assertEquals(false, unavailable.of("supported"))
    assertEquals("android-unavailable", unavailable.of("supportType"))
  }

  @Test
  fun setBadgeCountPostsABadgeNotification() {
    Host.grantNotifications()
    val options = BadgeCountOptionsJSONObject()
    // 3.7 is floored to appliedCount 3 and the title is trimmed; with no id or text given, the
    // notification goes to id 9001 with the default channel and text.
    options.count = 3.7
    options.title = "  Inbox "
    options.autoCreateNotification = true
    val result = setBadgeCountByJs(options)
    assertEquals(true, result.of("ok"))
    assertEquals("notification", result.of("strategy"))
    assertEquals(3, result.of("appliedCount"))
    val notification = posted(9001)!!
    assertEquals(3, notification.number)
    assertEquals("austin_app_badge_channel", notification.channelId)
    assertEquals("Inbox", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("你有新的未读消息", notification.extras.getString(Notification.EXTRA_TEXT))

    // 12000 is above the ceiling, so normalizeCount caps it at 9999 for both the result and the
    // notification number.
    val clamped = setBadgeCount(BadgeCountOptions(12000, notificationId = 12, autoCreateNotification = true))
    assertEquals(9999, clamped.of("appliedCount"))
    assertEquals(9999, posted(12)!!.number)
  }

  @Test
  fun setBadgeCountAppliesTheVendorBadgeOnHuaweiAndVivo() {
    Host.grantNotifications()
    // The launcher Activity and the provider authority must both exist, because the vendor extras
    // carry the launcher class name and the call goes to that provider.
    Host.addLauncherActivity()
    Robolectric.setupContentProvider(HuaweiLauncherProvider::class.java, "com.huawei.android.launcher.settings")
    Host.onDevice("HUAWEI")
    assertEquals("vendor-huawei+notification", setBadgeCount(BadgeCountOptions(5, autoCreateNotification = true)).of("strategy"))
    val (method, extras) = HuaweiLauncherProvider.calls.single()
    assertEquals("change_badge", method)
    assertEquals(Host.app.packageName, extras.getString("package"))
    assertEquals(Activity::class.java.name, extras.getString("class"))
    assertEquals(5, extras.getInt("badgenumber"))

    // Switching the brand changes the vendor step from a provider call to a broadcast, read back
    // as the last one sent.
    Host.onDevice("vivo")
    assertEquals("vendor-vivo+notification", setBadgeCount(BadgeCountOptions(6, autoCreateNotification = true)).of("strategy"))
    val broadcast = shadowOf(Host.app).broadcastIntents.last()
    assertEquals("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", broadcast.action)
    assertEquals(Host.app.packageName, broadcast.getStringExtra("packageName"))
    assertEquals(Activity::class.java.name, broadcast.getStringExtra("className"))
    assertEquals(6, broadcast.getIntExtra("notificationNum", -1))
  }

  @Test
  fun setBadgeCountFailsWithoutAStrategyAndClearsOnZero() {
    // With no permission and no autoCreateNotification there is no strategy, so the call fails
    // with strategy none and a note that points at request-permission.
    val result = setBadgeCount(BadgeCountOptions(2))
    assertEquals(false, result.of("ok"))
    assertEquals(38004, result.of("errCode"))
    assertEquals("none", result.of("strategy"))
    assertTrue((result.of("note") as String).contains("request-permission"))

    // -4 normalizes to 0, and a zero count takes the clear path, which succeeds here although the
    // permission was never granted.
    assertEquals("notification-clear", setBadgeCount(BadgeCountOptions(-4, autoCreateNotification = true)).of("strategy"))
    UTSAndroid.setUniActivity(null)
    // 38001 is what these calls return once the bridge has no page Activity.
    assertEquals(38001, setBadgeCount(BadgeCountOptions(2)).of("errCode"))
  }

  @Test
  fun clearBadgeCancelsTheBadgeNotificationAndTheVendorBadge() {
    Host.grantNotifications()
    // Without a notificationId the badge is posted under 9001, which clearBadge then cancels.
    setBadgeCount(BadgeCountOptions(4, autoCreateNotification = true))
    val result = clearBadgeByJs()
    assertEquals(true, result.of("ok"))
    assertEquals("notification-clear", result.of("strategy"))
    assertNull(posted(9001))
    setBadgeCount(BadgeCountOptions(4, notificationId = 12, autoCreateNotification = true))
    // A zero count with no id still cancels the notification posted under 12 just before.
    setBadgeCount(BadgeCountOptions(0))
    assertNull(posted(12))
    syncBadgeWithNotification(BadgeNotificationOptions(2, notificationId = 30))
    clearBadge()
    assertNull(posted(30))

    Host.addLauncherActivity()
    Robolectric.setupContentProvider(HuaweiLauncherProvider::class.java, "com.huawei.android.launcher.settings")
    // This brand shares the provider path, so clearing also sends badgenumber 0 through the
    // provider, and the strategy names both steps.
    Host.onDevice("HONOR")
    assertEquals("notification-clear+vendor-huawei", clearBadge().of("strategy"))
    assertEquals(0, HuaweiLauncherProvider.calls.single().second.getInt("badgenumber"))
    UTSAndroid.setUniActivity(null)
    assertEquals(38001, clearBadge().of("errCode"))
  }

  /**
   * Calls the JS entry with callbacks that append their kind and argument, so tests can check both
   * the order and the payload.
   */
  private fun requestPermission(): MutableList<Pair<String, Any?>> {
    val answers = mutableListOf<Pair<String, Any?>>()
    val options = BadgePermissionOptionsJSONObject()
    options.success = UTSCallback { args -> answers += "success" to args[0] }
    options.fail = UTSCallback { args -> answers += "fail" to args[0] }
    options.complete = UTSCallback { args -> answers += "complete" to args[0] }
    requestBadgePermissionIfNeededByJs(options)
    return answers
  }

  /** Android shows the prompt Activity that the module started, and the user answers it. */
  private fun answerPrompt(grant: Boolean): BadgePermissionRequestActivity {
    // The module starts the prompt from the page, so the intent is taken from the page's started
    // Activities and used to build the prompt.
    val launched = shadowOf(page).nextStartedActivity
    val prompt = Robolectric.buildActivity(BadgePermissionRequestActivity::class.java, launched).setup().get()
    val asked = shadowOf(prompt).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    // Robolectric records requestPermissions as starting the system permission Activity, which
    // confirms that the prompt really asked.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(prompt).nextStartedActivity.action)
    // The grant is applied before the result is delivered, so the prompt's own permission check
    // also sees it.
    if (grant) Host.grantNotifications()
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    return prompt
  }

  @Test
  fun requestBadgePermissionIfNeededAsksTheUserOnce() {
    val answers = requestPermission()
    assertTrue(answers.isEmpty())
    val prompt = answerPrompt(grant = true)
    assertEquals(listOf("success", "complete"), answers.map { it.first })
    assertEquals(answers[0].second, answers[1].second)
    assertEquals(true, answers[0].second.of("granted"))
    assertEquals(true, answers[0].second.of("notificationPermissionGranted"))
    assertTrue(prompt.isFinishing)
    // A second result delivered to the finished prompt adds no callbacks.
    prompt.onRequestPermissionsResult(38011, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(2, answers.size)

    // Once the permission is held, no prompt is started and the answer comes back at once with
    // permissionState granted.
    val again = requestPermission()
    assertEquals("granted", again[0].second.of("permissionState"))
    assertNull(shadowOf(page).nextStartedActivity)
  }

  @Test
  fun requestBadgePermissionIfNeededReportsDenialAndAMissingPage() {
    val denied = requestPermission()
    answerPrompt(grant = false)
    assertEquals(listOf("fail", "complete"), denied.map { it.first })
    assertEquals(38002, denied[0].second.of("errCode"))
    assertEquals("denied", denied[0].second.of("permissionState"))

    // With no page to start the prompt from, the call fails at once with 38001 and
    // activity-missing.
    UTSAndroid.setUniActivity(null)
    val missing = requestPermission()
    assertEquals(listOf("fail", "complete"), missing.map { it.first })
    assertEquals(38001, missing[0].second.of("errCode"))
    assertEquals("activity-missing", missing[0].second.of("permissionState"))
  }

  @Test
  fun openNotificationSettingsOpensTheAppNotificationPage() {
    val result = openNotificationSettingsByJs()
    assertEquals(true, result.of("ok"))
    assertEquals("settings", result.of("strategy"))
    val opened = shadowOf(page).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
    assertEquals(Host.app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))

    // checkActivities(true) makes startActivity throw for intents that nothing resolves, which the
    // module turns into 38003.
    shadowOf(Host.app).checkActivities(true)
    val failed = openNotificationSettings()
    assertEquals(false, failed.of("ok"))
    assertEquals(38003, failed.of("errCode"))
    UTSAndroid.setUniActivity(null)
    assertEquals(38001, openNotificationSettings().of("errCode"))
  }

  @Test
  fun syncBadgeWithNotificationPostsOnTheChannelGiven() {
    Host.grantNotifications()
    // Only count is set, so the default channel and id 9001 are used; the debug snapshot shows
    // that this channel allows badges.
    val options = BadgeNotificationOptionsJSONObject()
    options.count = 7
    val result = syncBadgeWithNotificationByJs(options)
    assertEquals(true, result.of("ok"))
    assertEquals("notification", result.of("strategy"))
    val snapshot = debug(result, "channelSnapshot") as Map<*, *>
    assertEquals(true, snapshot["channelCanShowBadge"])
    assertEquals("应用角标同步", snapshot["channelName"])
    assertEquals(7, posted(9001)!!.number)

    // A custom channel id and name create that channel with badges enabled, and the notification
    // is posted on it.
    syncBadgeWithNotification(BadgeNotificationOptions(2, notificationId = 30, channelId = "unread", channelName = "Unread"))
    val channel = notifications.getNotificationChannel("unread")
    assertEquals("Unread", channel.name)
    assertTrue(channel.canShowBadge())
    assertEquals("unread", posted(30)!!.channelId)
    // A zero count cancels the notification under the given id instead of posting one.
    val cleared = syncBadgeWithNotification(BadgeNotificationOptions(0, notificationId = 30, channelId = "unread"))
    assertEquals(true, cleared.of("ok"))
    assertNull(posted(30))
  }

  @Test
  fun syncBadgeWithNotificationNeedsThePermission() {
    // The permission is checked before any channel is created, so a refused call leaves no default
    // channel behind.
    val result = syncBadgeWithNotification(BadgeNotificationOptions(3))
    assertEquals(false, result.of("ok"))
    assertEquals(38002, result.of("errCode"))
    assertNull(notifications.getNotificationChannel("austin_app_badge_channel"))
  }

  @Test
  fun normalizersTrimFloorClampAndFallBack() {
    // Worked cases: strings are trimmed, and blank or null falls back; counts are floored and
    // clamped to 0..9999; an id that floors to 0 falls back to 9001; a null Boolean takes the
    // default.
    assertEquals("a", normalizeString(" a ", "x"))
    assertEquals("x", normalizeString("   ", "x"))
    assertEquals("x", normalizeString(null, "x"))
    assertTrue(numberEquals(normalizeCount(3.9), 3))
    assertTrue(numberEquals(normalizeCount(-2.7), 0))
    assertTrue(numberEquals(normalizeCount(null), 0))
    assertTrue(numberEquals(normalizeNotificationId(12.8), 12))
    assertTrue(numberEquals(normalizeNotificationId(0.5), 9001))
    assertTrue(normalizeBoolean(null, true))
    assertFalse(normalizeBoolean(false, true))
    assertEquals(9999, normalizeCount(12000))
    assertEquals(0, normalizeCount(-3))
    assertEquals(42, normalizeCount(42))
  }

  @Test
  fun theFirstMatchingBrandFamilyWins() {
    // When manufacturer and brand point to different families, the result follows whichever family
    // the module checks first, not simply the manufacturer.
    Host.onDevice("vivo", "HONOR")
    assertEquals("android-huawei-badge", getBadgeSupportInfo().of("supportType"))
    Host.onDevice("OPPO", "Redmi")
    assertEquals("android-xiaomi-notification", getBadgeSupportInfo().of("supportType"))
    Host.onDevice("vivo", "realme")
    assertEquals("android-vivo-badge", getBadgeSupportInfo().of("supportType"))
  }

  @Test
  fun oppoRealmeAndOnePlusNeedTheOfficialBadgeApplication() {
    for (brand in listOf("OPPO", "realme", "OnePlus")) {
      Host.onDevice(brand)
      // The permission is denied again at the start of each pass because the previous pass granted
      // it.
      shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
      shadowOf(notifications).setNotificationsEnabled(true)
      assertEquals("request-permission", resolveRecommendedStrategy(Host.app))
      Host.grantNotifications()
      assertEquals("official-apply-or-notification", resolveRecommendedStrategy(Host.app))
      // With the permission held but notifications switched off, the strategy shifts to opening
      // notification settings; the brand in the assertion message names the failing pass.
      shadowOf(notifications).setNotificationsEnabled(false)
      assertEquals(brand, "official-apply-or-open-notification-settings", resolveRecommendedStrategy(Host.app))
    }
  }
}
