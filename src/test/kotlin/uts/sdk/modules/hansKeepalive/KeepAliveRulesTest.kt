/*
 * Exercises the keep-alive module's rule objects directly, with no service running. Each test
 * feeds hand-built inputs and checks exact codes, messages and numbers, so changing a constant or
 * message in those objects must be mirrored here. Only the event-store and settings-navigator
 * tests touch Host.app. The navigator test registers fake screens and activities through
 * Robolectric shadows before each lookup, so the order of those registrations is what selects each
 * result.
 */
package uts.sdk.modules.hansKeepalive

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.dcloud.uts.numberEquals
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
class KeepAliveRulesTest {
  @Test
  fun stateMachineTransitionsAndEffectiveStatus() {
    // The machine starts at time 0, and every mark call takes an explicit timestamp, so startedAt
    // and the lock deadlines can be checked as exact numbers.
    val machine = KeepAliveStateMachine(0)
    machine.markFailed(9012004, "boom", 1)
    // Entering starting is expected to clear the error code recorded by the earlier markFailed.
    machine.markStarting(2)
    assertNull(machine.snapshot().lastErrorCode)
    // effectiveStatus combines the stored status with the desired flag: a starting machine reports
    // stopped when it is not wanted running.
    assertEquals("stopped", machine.effectiveStatus(desiredRunning = false))
    assertEquals("starting", machine.effectiveStatus(desiredRunning = true))
    // With the first flag false, no wake-lock acquisition time is kept, while the last lock
    // argument, 6, becomes wifiLockTimeoutAt.
    machine.markRunning(false, 3, 4, true, 5, 6, now = 10)
    var snapshot = machine.snapshot()
    assertNull(snapshot.wakeLockAcquiredAt)
    assertEquals(6L, snapshot.wifiLockTimeoutAt)
    // A second markRunning at 20 must keep the startedAt of 10 from the first, so repeated running
    // reports do not move the start time.
    machine.markRunning(true, 11, null, true, 5, 6, now = 20)
    assertEquals(10L, machine.snapshot().startedAt)
    // An operation failure records its code but leaves the machine running, and running wins over
    // desiredRunning=false.
    machine.markOperationFailed(9012011, "disk", 21)
    assertEquals("running", machine.effectiveStatus(desiredRunning = false))
    assertEquals(9012011, machine.snapshot().lastErrorCode)
    // Destruction with restart desired returns to starting, keeps startedAt 10 and clears the
    // alive and wake-lock flags.
    machine.markServiceDestroyed(restartDesired = true, now = 22)
    snapshot = machine.snapshot()
    assertEquals("starting", snapshot.status)
    assertEquals(10L, snapshot.startedAt)
    assertFalse(snapshot.wakeLockHeld || snapshot.serviceAlive)
    machine.markStopping(23)
    // stopping is reported as is, even when running is desired.
    assertEquals("stopping", machine.effectiveStatus(desiredRunning = true))
    // The failure survives a later destroy without restart, so both failed and its message stay
    // visible.
    machine.markFailed(9012005, "lock", 24)
    machine.markServiceDestroyed(restartDesired = false, now = 25)
    assertEquals("failed", machine.effectiveStatus(desiredRunning = false))
    assertEquals("lock", machine.snapshot().lastError)
    // Only markStopped clears lastError here.
    machine.markStopped(26)
    assertEquals("stopped", machine.snapshot().status)
    assertNull(machine.snapshot().lastError)
  }

  @Test
  fun failureClassifierMapsExceptionsToCodes() {
    // The two classifiers map the same exception types differently: IllegalArgumentException is
    // 9012003 when dispatching but 9012008 when promoting, while SecurityException and
    // IllegalStateException share 9012014 and 9012013.
    assertEquals(KeepAliveNativeFailure(9012014, "foreground service permission or declared type was rejected"), KeepAliveFailureClassifier.startDispatch(SecurityException()))
    assertEquals(9012013, KeepAliveFailureClassifier.startDispatch(IllegalStateException()).code)
    // Generic dispatch failures append the trimmed exception message, so " boom " ends the text as
    // ": boom".
    assertEquals(KeepAliveNativeFailure(9012003, "failed to start foreground service: boom"), KeepAliveFailureClassifier.startDispatch(RuntimeException(" boom ")))
    assertEquals(9012003, KeepAliveFailureClassifier.startDispatch(IllegalArgumentException()).code)
    assertEquals(9012008, KeepAliveFailureClassifier.foregroundPromotion(IllegalArgumentException()).code)
    assertEquals(9012013, KeepAliveFailureClassifier.foregroundPromotion(IllegalStateException()).code)
    assertEquals(9012014, KeepAliveFailureClassifier.foregroundPromotion(SecurityException()).code)
    assertEquals(
      KeepAliveNativeFailure(9012004, "failed to create foreground notification"),
      KeepAliveFailureClassifier.foregroundPromotion(RuntimeException("failed to create foreground notification"))
    )
  }

  @Test
  fun lockTimeoutPolicyBoundsAndInclusiveExpiry() {
    // A null timeout passes through unchanged; set values must lie in 1000..604800000 ms
    // inclusive, which is one second to seven days.
    assertNull(KeepAliveLockTimeoutPolicy.validate(null, "wakeLockTimeoutMs"))
    assertEquals(1_000L, KeepAliveLockTimeoutPolicy.validate(1_000L, "wakeLockTimeoutMs"))
    assertEquals(604_800_000L, KeepAliveLockTimeoutPolicy.validate(604_800_000L, "wakeLockTimeoutMs"))
    // Values one step outside each bound, 999 and 604800001, must fail, and the message names the
    // field passed as the second argument.
    for (value in listOf(999L, 604_800_001L)) {
      try {
        KeepAliveLockTimeoutPolicy.validate(value, "wifiLockTimeoutMs")
        fail("$value was accepted")
      } catch (error: IllegalArgumentException) {
        assertEquals("wifiLockTimeoutMs must be between 1000 and 604800000 milliseconds", error.message)
      }
    }
    // deadline adds the timeout to the start time, so 500 + 1000 = 1500; no timeout gives no
    // deadline.
    assertEquals(1_500L, KeepAliveLockTimeoutPolicy.deadline(500, 1_000))
    assertNull(KeepAliveLockTimeoutPolicy.deadline(500, null))
    // Expiry is inclusive: at exactly 1500 the lock counts as expired and at 1499 it does not.
    // With no deadline it never expires, even at Long.MAX_VALUE.
    assertTrue(KeepAliveLockTimeoutPolicy.hasExpired(1_500, 1_500))
    assertFalse(KeepAliveLockTimeoutPolicy.hasExpired(1_499, 1_500))
    assertFalse(KeepAliveLockTimeoutPolicy.hasExpired(Long.MAX_VALUE, null))
  }

  @Test
  fun nativeConfigRejectsWhatItCannotRun() {
    // Blank JSON yields the defaults rather than an error.
    assertEquals(KeepAliveNativeConfig.defaults(), KeepAliveNativeConfig.fromJson(" "))
    val saved = KeepAliveNativeConfig.defaults().copy(smallIconResourceName = "ic_sync", wakeLockTimeoutMs = 2_000)
    // toJson and fromJson must round-trip a non-default config unchanged.
    assertEquals(saved, KeepAliveNativeConfig.fromJson(saved.toJson()))
    // Each rejected input breaks exactly one field. Schema versions 0 and 5 are both refused, and
    // the message carries the version read.
    val rejected = mapOf(
      """{"schemaVersion":5}""" to "unsupported keep alive configuration schema: 5",
      """{"schemaVersion":0}""" to "unsupported keep alive configuration schema: 0",
      """{"title":"  "}""" to "title must contain 1 to 120 characters",
      """{"channelId":"a b"}""" to "channelId may only contain letters, digits, dot, underscore, and hyphen",
      """{"smallIconResourceName":"1icon"}""" to "smallIconResourceName must be a lowercase Android resource name",
      """{"notificationId":0}""" to "notificationId must be greater than zero",
      """{"wakeLockTimeoutMs":999}""" to "wakeLockTimeoutMs must be between 1000 and 604800000 milliseconds"
    )
    for ((raw, message) in rejected) {
      try {
        KeepAliveNativeConfig.fromJson(raw)
        fail("$raw was accepted")
      } catch (error: IllegalArgumentException) {
        assertEquals(message, error.message)
      }
    }
  }

  @Test
  fun eventStoreKeepsTheNewestFifty() {
    // Appending 55 events with ids e0..e54 must leave only the newest 50, e54 first down to e5,
    // and the payload passed in is not kept.
    repeat(55) { index -> KeepAliveEventStore.append(Host.app, "screenOn", id = "e$index", payload = "secret") }
    val events = JSONArray(KeepAliveEventStore.eventsJson(Host.app, 100))
    assertEquals(50, events.length())
    assertEquals("e54", events.getJSONObject(0).getString("id"))
    assertEquals("e5", events.getJSONObject(49).getString("id"))
    assertTrue(events.getJSONObject(0).isNull("payload"))
    // A negative limit is raised to one rather than giving an empty list.
    assertEquals(1, JSONArray(KeepAliveEventStore.eventsJson(Host.app, -3)).length())
  }

  @Test
  fun indexParsersFallBackToDefaultsOnMalformedInput() {
    // The parsers never throw. Invalid JSON yields a default stopped state with permission
    // notDetermined and type specialUse.
    val state = parseState("not json")
    assertEquals("stopped", state.status)
    assertFalse(state.serviceAlive || state.desiredRunning)
    assertEquals("notDetermined", state.notificationPermission)
    assertEquals("specialUse", state.foregroundServiceType)
    // An unknown status string also falls back to stopped.
    assertEquals("stopped", parseState("""{"status":"paused"}""").status)
    assertEquals(DEFAULT_TITLE, parseConfig("{").notification.title)
    assertTrue(parseEvents("[").isEmpty())
    // An unknown event type becomes operationFailed, and its errorCode survives.
    val event = parseEvents("""[{"id":"a","type":"bogus","timestamp":5,"errorCode":9012011}]""").single()
    assertEquals("operationFailed", event.type)
    assertTrue(numberEquals(event.errorCode!!, 9012011))
    assertNull(parseNotificationInteraction("null"))
    assertNull(parseNotificationInteraction("""{"payload":"x"}"""))
    // Wrongly typed fields fall back field by field. ready 1 counts as true, the string score
    // becomes 0, the non-object issue 7 is dropped, and the unknown issue strings take default
    // values.
    val readiness = parseBackgroundReadiness("""{"ready":1,"score":"high","issues":[7,{"code":"??","severity":"?","action":"?"}]}""")
    assertTrue(readiness.ready)
    assertTrue(numberEquals(readiness.score, 0))
    val issue = readiness.issues.single()
    assertEquals(listOf("notificationPermissionNotGranted", "warning", "none"), listOf(issue.code, issue.severity, issue.action))
    // Flags accept a boolean or "true" but not "1", and a null channelEnabled stays null.
    val flags = parseNotificationPermission("""{"required":"1","declared":"true","channelEnabled":null}""")
    assertFalse(flags.required)
    assertTrue(flags.declared)
    assertNull(flags.channelEnabled)
    // A diagnostics object without lastProcessExit parses with that field null.
    assertNull(parseBackgroundDiagnostics(JSONObject().put("lastExitSummaryVersion", 1).toString()).lastProcessExit)
  }

  /**
   * The defaults describe a device with no problems, so each test below varies one argument. The
   * two fixed false arguments are only set to true in the worst case.
   */
  private fun readiness(
    permission: String = "granted",
    notificationsEnabled: Boolean = true,
    channelEnabled: Boolean? = null,
    restricted: Boolean = false,
    ignoringBattery: Boolean = true,
    bucket: String = "active",
    manufacturerSetup: Boolean = false
  ) = KeepAliveReadinessPolicy.evaluate(
    KeepAliveReadinessInput(permission, notificationsEnabled, channelEnabled, restricted, ignoringBattery, bucket, false, false, manufacturerSetup)
  )

  @Test
  fun readinessPolicyIssuesAndScoreClamp() {
    // A clean input is ready with the full score of 100.
    val clear = readiness(permission = "notRequired")
    assertTrue(clear.ready)
    assertEquals(100, clear.score)
    // A denied permission suppresses notificationsDisabled, so only the permission issue is
    // listed.
    assertEquals(listOf("notificationPermissionNotGranted"), readiness("denied", notificationsEnabled = false).issues.map { it.code })
    assertEquals(listOf("notificationsDisabled"), readiness(notificationsEnabled = false).issues.map { it.code })
    assertEquals(listOf("notificationChannelDisabled"), readiness(channelEnabled = false).issues.map { it.code })
    assertEquals(listOf("standbyRestricted"), readiness(bucket = "never").issues.map { it.code })
    // Manufacturer setup is only a warning: the device stays ready and the score drops by 5, to
    // 95.
    val warned = readiness(manufacturerSetup = true)
    assertTrue(warned.ready)
    assertEquals(95, warned.score)
    // With every condition bad, all eight issues appear and the score is clamped at 0 instead of
    // going negative.
    val worst = KeepAliveReadinessPolicy.evaluate(KeepAliveReadinessInput("denied", true, false, true, false, "restricted", true, true, true))
    assertFalse(worst.ready)
    assertEquals(0, worst.score)
    assertEquals(8, worst.issues.size)
  }

  @Test
  fun manufacturerFamilyDetectionAndPrecedence() {
    // The brand outranks the manufacturer: HUAWEI with brand HONOR is HONOR, and OPPO with brand
    // Redmi is XIAOMI.
    assertEquals(ManufacturerFamily.HONOR, ManufacturerBackgroundPolicy.detect("HUAWEI", "HONOR").family)
    assertEquals(ManufacturerFamily.XIAOMI, ManufacturerBackgroundPolicy.detect("OPPO", "Redmi").family)
    assertEquals(ManufacturerFamily.VIVO, ManufacturerBackgroundPolicy.detect("vivo", "iQOO").family)
    // ZUI matches LENOVO only as a whole name, so zuiphone stays GENERIC.
    assertEquals(ManufacturerFamily.LENOVO, ManufacturerBackgroundPolicy.detect("ZUI", null).family)
    assertEquals(ManufacturerFamily.GENERIC, ManufacturerBackgroundPolicy.detect("zuiphone", null).family)
    // Null inputs give GENERIC with an empty manufacturer string.
    val unknown = ManufacturerBackgroundPolicy.detect(null, null)
    assertEquals(ManufacturerFamily.GENERIC, unknown.family)
    assertEquals("", unknown.manufacturer)
    // HONOR shares the Huawei help page.
    assertEquals("https://dontkillmyapp.com/huawei", ManufacturerBackgroundPolicy.detect("HONOR", "HONOR").helpUrl)
  }

  @Test
  fun settingsNavigatorCandidateOrderAndFallback() {
    val app = Host.app
    val packages = shadowOf(app.packageManager)
    // checkActivities(true) makes startActivity throw when no activity resolves an intent, so a
    // candidate only opens once it is added through Host.addScreen or addActivityIfNotPresent.
    shadowOf(app).checkActivities(true)
    val xiaomi = ManufacturerBackgroundPolicy.detect("Xiaomi", "Xiaomi")
    val generic = ManufacturerBackgroundPolicy.detect("Acme", "Acme")
    val samsung = ManufacturerBackgroundPolicy.detect("samsung", "samsung")
    fun open(profile: ManufacturerBackgroundProfile, target: String) = ManufacturerSettingsNavigator.open(app, profile, target)

    // With only application details registered, the generic battery target falls back to that
    // screen and reports fallbackUsed.
    Host.addScreen(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null)))
    assertEquals(ManufacturerSettingsOpenResult("battery", "applicationDetails", "applicationDetails", true), open(generic, "battery"))
    // Once the advanced power-usage screen exists, the generic profile opens it directly. Xiaomi's
    // battery target and Samsung's autoStart target still end at a fallback.
    Host.addScreen(Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", Uri.fromParts("package", app.packageName, null)))
    assertFalse(open(generic, "battery").fallbackUsed)
    assertTrue(open(xiaomi, "battery").fallbackUsed)
    assertTrue(open(samsung, "autoStart").fallbackUsed)

    // With the MIUI hidden-apps activity present, recommended resolves to the battery target,
    // opens that component and is still flagged as a fallback.
    packages.addActivityIfNotPresent(ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
    assertEquals(
      ManufacturerSettingsOpenResult("recommended", "battery", "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity", true),
      open(xiaomi, "recommended")
    )
    // The autoStart action intent resolves as the autoStart target itself, so no fallback is
    // reported.
    Host.addScreen(Intent("miui.intent.action.OP_AUTO_START"))
    assertEquals(ManufacturerSettingsOpenResult("autoStart", "autoStart", "miui.intent.action.OP_AUTO_START", false), open(xiaomi, "autoStart"))
    // Once the autostart activity exists, it outranks the battery screen for recommended.
    packages.addActivityIfNotPresent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
    assertEquals("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity", open(xiaomi, "recommended").destination)
  }

  @Test
  fun processStateSummaryCodecRoundTripAndRejections() {
    val summary = KeepAliveNativeProcessStateSummary(1, "running", true, false, true, 1_000)
    val encoded = KeepAliveProcessStateSummaryCodec.encode(summary)
    // The encoding is a pipe-separated form: a versioned prefix, a status letter, three flags
    // written as 0 or 1, and the time in base 36. Here 1000 = 27*36 + 28 is written rs.
    assertEquals("hka1|r|1|0|1|rs", String(encoded))
    assertEquals(summary, KeepAliveProcessStateSummaryCodec.decode(encoded))
    // Decoding returns null for another version, a missing or extra field, an unknown status
    // letter, a flag other than 0 or 1, a negative time, or empty input.
    for (raw in listOf("hka2|r|1|0|1|rs", "hka1|r|1|0|1", "hka1|x|1|0|1|rs", "hka1|r|2|0|1|rs", "hka1|r|1|0|1|-rs", "hka1|r|1|0|1|rs|", "")) {
      assertNull(raw, KeepAliveProcessStateSummaryCodec.decode(raw.toByteArray()))
    }
    // A 129-byte input is rejected outright, capping the accepted size.
    assertNull(KeepAliveProcessStateSummaryCodec.decode(ByteArray(129) { 'a'.code.toByte() }))
    try {
      // Encoding an unknown status throws IllegalStateException instead of writing some letter.
      KeepAliveProcessStateSummaryCodec.encode(summary.copy(status = "paused"))
      fail("an unknown status was encoded")
    } catch (_: IllegalStateException) {
    }
  }

  @Test
  fun unknownStandbyBucketsAndExitReasonsHaveTheirName() {
    // Null or unlisted values map to unknown rather than throwing, for both buckets and exit
    // reasons.
    assertEquals("unknown", AppStandbyBucketNames.fromValue(null))
    assertEquals("unknown", AppStandbyBucketNames.fromValue(35))
    assertEquals("restricted", AppStandbyBucketNames.fromValue(45))
    assertEquals("unknown", ProcessExitReasonNames.fromValue(0))
    assertEquals("unknown", ProcessExitReasonNames.fromValue(17))
    assertEquals("packageUpdated", ProcessExitReasonNames.fromValue(16))
  }
}
