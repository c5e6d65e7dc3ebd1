/*
 * Drives the keep-alive module's public functions end to end, together with the foreground service
 * they start. Each test resets Host, shows a page and grants notifications before calling a start,
 * stop or update function, which queues a service intent on the shadow application. runService
 * replays that queued intent into a real KeepAliveForegroundService, so notification, lock and
 * state changes can be asserted. Callbacks from the plain and ByJs entry points land in answers in
 * call order, and timed behaviour is driven by idling the main looper.
 */
package uts.sdk.modules.hansKeepalive

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.numberEquals
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {
  /**
   * Collects every success, fail and complete argument in arrival order; tests compare entries by
   * index and identity.
   */
  private val answers = mutableListOf<Any>()
  /**
   * The page's controller is kept so a test can send the app to the background and back.
   */
  private lateinit var page: ActivityController<Activity>

  @Before
  fun setUp() {
    Host.reset()
    page = Host.showPage()
    Host.grantNotifications()
  }

  /**
   * Passes the notification and timeouts with the three boolean switches all set to true, routing
   * every callback into answers.
   */
  private fun start(notification: KeepAliveNotificationOptions? = null, wakeLockTimeoutMs: Number? = null, wifiLockTimeoutMs: Number? = null) {
    startKeepAlive(StartKeepAliveOptions(
      notification, true, wakeLockTimeoutMs, true, wifiLockTimeoutMs, true,
      success = { answers += it }, fail = { answers += it }, complete = { answers += it }
    ))
  }

  /** Android runs the service that the module asked it to start. */
  private fun runService(): ServiceController<KeepAliveForegroundService> =
    Robolectric.buildService(KeepAliveForegroundService::class.java, shadowOf(Host.app).nextStartedService).create().startCommand(0, 1)

  /**
   * Returns the notification last passed to startForeground, as recorded by the shadow.
   */
  private fun notificationOf(service: Service): Notification = shadowOf(service).lastForegroundNotification

  /**
   * Events come newest first, so index 0 is the latest.
   */
  private fun eventTypes(): List<String> = getRecentKeepAliveEvents().map { it.type }

  /**
   * last() throws when no fail callback ran, which fails the test.
   */
  private fun failure(): KeepAliveFail = answers.filterIsInstance<KeepAliveFail>().last()

  @Test
  fun startKeepAliveRunsTheForegroundServiceWithItsNotification() {
    Host.addLauncherActivity()
    // The title " Syncing " is trimmed before it reaches the config JSON and the notification.
    // 60000 is the wake-lock timeout, and the Wi-Fi lock gets none.
    start(KeepAliveNotificationOptions("sync", "Sync", "File sync", " Syncing ", "3 files left", 77, null, null, "Stop now", "page=sync"), 60000)
    // success and complete both fire, and complete receives the very same state object.
    assertEquals(2, answers.size)
    val starting = answers[0] as KeepAliveState
    assertEquals("starting", starting.status)
    assertTrue(starting.desiredRunning)
    assertTrue(answers[1] === starting)
    // peek leaves the intent queued so that runService can take it next.
    val intent = shadowOf(Host.app).peekNextStartedService()
    assertEquals(KeepAliveForegroundService.ACTION_START_OR_UPDATE, intent.action)
    assertTrue(intent.getStringExtra(KeepAliveForegroundService.EXTRA_CONFIG_JSON)!!.contains("\"title\":\"Syncing\""))

    val service = runService().get()
    assertEquals(77, shadowOf(service).lastForegroundNotificationId)
    val notification = notificationOf(service)
    assertEquals("sync", notification.channelId)
    assertEquals("Syncing", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("3 files left", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("Stop now", notification.actions.single().title)
    assertEquals("page=sync", shadowOf(notification.contentIntent).savedIntent.getStringExtra(KeepAliveNotificationInteractionTracker.EXTRA_CLICK_PAYLOAD))
    val channel = Host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("sync")
    assertEquals("Sync", channel.name)
    assertEquals("File sync", channel.description)
    // This is the wake lock that the service acquired through PowerManager.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    val state = getKeepAliveState()
    assertEquals("running", state.status)
    assertTrue(state.serviceAlive && state.wakeLockHeld && state.wifiLockHeld)
    // The deadline minus the acquisition time equals the 60000 ms requested; with no Wi-Fi timeout
    // there is no Wi-Fi deadline.
    assertEquals(60000L, state.wakeLockTimeoutAt!!.toLong() - state.wakeLockAcquiredAt!!.toLong())
    assertNull(state.wifiLockTimeoutAt)
  }

  @Test
  fun startKeepAliveRejectsInvalidOptionsAndAMissingContext() {
    // Each invalid field yields 9012002 with its own message, and fail and complete receive the
    // same object.
    val invalid = listOf(
      KeepAliveNotificationOptions(channelId = "my channel") to "channelId contains unsupported characters",
      KeepAliveNotificationOptions(title = "t".repeat(121)) to "title must contain 1 to 120 characters",
      KeepAliveNotificationOptions(notificationId = 3.5) to "notificationId must be a positive integer",
      KeepAliveNotificationOptions(smallIconResourceName = "Icon") to "smallIconResourceName must be a lowercase Android resource name"
    )
    for ((notification, message) in invalid) {
      answers.clear()
      start(notification)
      assertEquals(9012002, failure().errCode)
      assertEquals(message, failure().errMsg)
      assertTrue(answers[1] === answers[0])
    }
    // 999 ms is below the 1000 ms floor, so the rejected start must queue no service and leave
    // desiredRunning false.
    start(wakeLockTimeoutMs = 999)
    assertEquals("wakeLockTimeoutMs must be an integer between 1000 and 604800000", failure().errMsg)
    assertNull(shadowOf(Host.app).peekNextStartedService())
    assertFalse(getKeepAliveState().desiredRunning)

    // After reset no page is shown, and start without that context fails with 9012003.
    Host.reset()
    start()
    assertEquals(9012003, failure().errCode)
  }

  @Test
  fun stopKeepAliveStopsTheService() {
    // The service has to be created before the stop, so that the controller can destroy it
    // afterwards.
    start()
    val controller = runService()
    val options = StopKeepAliveOptionsJSONObject()
    options.success = UTSCallback { args -> answers += args[0]!! }
    options.complete = UTSCallback { args -> answers += args[0]!! }
    answers.clear()
    // Stopping asks Android to stop the service; the test checks for stopped only after the
    // service is destroyed.
    stopKeepAliveByJs(options)
    assertEquals(2, answers.size)
    assertFalse((answers[0] as KeepAliveState).desiredRunning)
    assertEquals(KeepAliveForegroundService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
    controller.destroy()
    val state = getKeepAliveState()
    assertEquals("stopped", state.status)
    assertFalse(state.desiredRunning || state.serviceAlive || state.wakeLockHeld || state.wifiLockHeld)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

    // With no service created, stopKeepAlive(null) needs no callbacks and reaches stopped at once.
    start()
    stopKeepAlive(null)
    assertEquals("stopped", getKeepAliveState().status)
  }

  @Test
  fun updateKeepAliveNotificationChangesTheRunningNotification() {
    start(KeepAliveNotificationOptions(title = "Backup", content = "Starting", smallIconResourceName = "ic_backup", clickPayload = "page=backup"))
    val service = runService().get()
    answers.clear()
    val options = UpdateKeepAliveNotificationOptionsJSONObject()
    // The update replaces the content, clears the icon through a blank name and hides the stop
    // action, while the title Backup is kept from the started config.
    options.notification = KeepAliveNotificationOptions(content = "Half done", smallIconResourceName = " ", showStopAction = false)
    options.clearClickPayload = true
    options.success = UTSCallback { args -> answers += args[0]!! }
    updateKeepAliveNotificationByJs(options)
    assertTrue(answers.single() is KeepAliveState)
    // While the service runs, the update arrives as an ACTION_UPDATE_NOTIFICATION intent, fed to
    // onStartCommand by hand with start id 2.
    val update = shadowOf(Host.app).nextStartedService
    assertEquals(KeepAliveForegroundService.ACTION_UPDATE_NOTIFICATION, update.action)
    service.onStartCommand(update, 0, 2)
    val notification = notificationOf(service)
    assertEquals("Backup", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Half done", notification.extras.getString(Notification.EXTRA_TEXT))
    // actions is null once showStopAction is false.
    assertNull(notification.actions)
    val config = getKeepAliveConfig().notification
    assertNull(config.smallIconResourceName)
    assertNull(config.clickPayload)
    assertEquals("notificationUpdated", eventTypes().first())
    // Updating the notification leaves the wake lock held.
    assertTrue(getKeepAliveState().wakeLockHeld)
  }

  @Test
  fun updateKeepAliveNotificationOnlySavesWhenNothingRunsAndRejectsInvalidFields() {
    // With nothing running, the update is only saved: no service intent is queued, yet the config
    // reads back Later.
    updateKeepAliveNotification(UpdateKeepAliveNotificationOptions(KeepAliveNotificationOptions(title = "Later"), success = { answers += it }))
    assertTrue(answers.single() is KeepAliveState)
    assertNull(shadowOf(Host.app).peekNextStartedService())
    assertEquals("Later", getKeepAliveConfig().notification.title)

    updateKeepAliveNotification(UpdateKeepAliveNotificationOptions(KeepAliveNotificationOptions(notificationId = 0), fail = { answers += it }))
    assertEquals(9012002, failure().errCode)
    assertEquals("notificationId must be a positive integer", failure().errMsg)
  }

  @Test
  fun getKeepAliveConfigReadsBackWhatWasStarted() {
    // An empty clickPayload is kept as an empty string rather than turned into null.
    start(KeepAliveNotificationOptions(title = "Upload", clickPayload = ""), wakeLockTimeoutMs = 5000)
    val config = getKeepAliveConfigByJs()
    assertEquals("Upload", config.notification.title)
    assertEquals("hans_android_keepalive", config.notification.channelId)
    assertNull(config.notification.smallIconResourceName)
    assertEquals("", config.notification.clickPayload)
    assertTrue(numberEquals(config.wakeLockTimeoutMs!!, 5000))
    // No Wi-Fi timeout was given, so it stays null while the lock itself is enabled.
    assertNull(config.wifiLockTimeoutMs)
    assertTrue(config.wakeLockEnabled && config.wifiLockEnabled && config.processStateSummaryEnabled)
    // Without runService the state remains starting.
    val state = getKeepAliveStateByJs()
    assertEquals("starting", state.status)
    assertTrue(state.desiredRunning)
  }

  @Test
  fun theNotificationStopButtonStopsTheService() {
    start()
    val service = runService().get()
    // The stop action's PendingIntent is unwrapped and sent straight to onStartCommand, which
    // returns START_NOT_STICKY and stops the service itself.
    val stop = shadowOf(notificationOf(service).actions.single().actionIntent).savedIntent
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2))
    assertTrue(shadowOf(service).isStoppedBySelf)
    val state = getKeepAliveState()
    assertEquals("stopped", state.status)
    assertFalse(state.desiredRunning || state.wakeLockHeld)
  }

  @Test
  fun lockTimeoutsReleaseTheLocksWhileTheServiceRunsOn() {
    // The wake lock times out at 5000 ms and Wi-Fi at 8000. Idling 5000 ms and then 3000 more
    // reaches each deadline exactly, in turn.
    start(wakeLockTimeoutMs = 5000, wifiLockTimeoutMs = 8000)
    runService()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
    var state = getKeepAliveState()
    assertFalse(state.wakeLockHeld)
    assertNull(state.wakeLockTimeoutAt)
    assertTrue(state.wifiLockHeld)
    assertEquals("wakeLockTimedOut", eventTypes()[0])
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
    state = getKeepAliveState()
    assertFalse(state.wifiLockHeld)
    // Losing both locks does not stop the service, so the status stays running.
    assertEquals("running", state.status)
    assertEquals("wifiLockTimedOut", eventTypes()[0])
  }

  @Test
  fun aRestartedServiceBringsBackTheSavedConfigWhileDesired() {
    start(KeepAliveNotificationOptions(title = "Restored"))
    // A service created without a start intent gets a null intent, as on a sticky restart. While
    // start is desired, it returns START_STICKY and rebuilds the notification from the saved
    // config.
    val restarted = Robolectric.buildService(KeepAliveForegroundService::class.java).create().get()
    assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1))
    assertEquals("Restored", notificationOf(restarted).extras.getString(Notification.EXTRA_TITLE))
    assertEquals("running", getKeepAliveState().status)

    stopKeepAlive()
    // After stopKeepAlive, the same null-intent start stops itself and returns START_NOT_STICKY.
    val unwanted = Robolectric.buildService(KeepAliveForegroundService::class.java).create().get()
    assertEquals(Service.START_NOT_STICKY, unwanted.onStartCommand(null, 0, 1))
    assertTrue(shadowOf(unwanted).isStoppedBySelf)
  }

  @Test
  fun recentEventsAreNewestFirstAndClearable() {
    start()
    val controller = runService()
    Host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    Host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    // The broadcasts are handled on the main looper, so it must idle before the screen events are
    // recorded.
    shadowOf(Looper.getMainLooper()).idle()
    // Stopping and then restarting the page records appBackground followed by appForeground.
    page.pause().stop()
    page.start()
    stopKeepAlive()
    controller.destroy()
    assertEquals(
      listOf("serviceDestroyed", "serviceStopped", "serviceStopping", "appForeground", "appBackground", "screenOn", "screenOff", "serviceRunning", "serviceStarting"),
      eventTypes()
    )
    // The fractional limit 2.9 is floored to 2, and 0 is raised to 1.
    assertEquals(listOf("serviceDestroyed", "serviceStopped"), getRecentKeepAliveEventsByJs(2.9).map { it.type })
    assertEquals(1, getRecentKeepAliveEvents(0).size)
    clearKeepAliveEventsByJs()
    assertTrue(getRecentKeepAliveEvents().isEmpty())
  }

  @Test
  fun stateAndEventListenersFollowTransitions() {
    val states = mutableListOf<String>()
    val events = mutableListOf<String>()
    val onState = { state: KeepAliveState -> states += state.status }
    val onEvent = { event: KeepAliveEvent -> events += event.type }
    onKeepAliveStateChange(onState)
    // Registering the same listener twice has no extra effect. Registration also emits the current
    // state at once, so states starts with stopped, while events gets no initial entry.
    onKeepAliveStateChange(onState)
    onKeepAliveEvent(onEvent)
    onKeepAliveEvent(onEvent)
    assertEquals(listOf("stopped"), states)
    start()
    assertEquals(listOf("stopped", "starting"), states)
    assertEquals(listOf("serviceStarting"), events)
    offKeepAliveStateChange(onState)
    // With no argument, every event listener is removed, so neither list grows after runService.
    offKeepAliveEvent()
    runService()
    assertEquals(2, states.size)
    assertEquals(1, events.size)

    val jsStates = mutableListOf<Any?>()
    val jsEvents = mutableListOf<Any?>()
    val onJsState = UTSCallback { args -> jsStates += (args[0] as KeepAliveState).status }
    val onJsEvent = UTSCallback { args -> jsEvents += (args[0] as KeepAliveEvent).type }
    // The JS listener is also given the current state immediately, which is why jsStates begins
    // with running.
    onKeepAliveStateChangeByJs(onJsState)
    onKeepAliveEventByJs(onJsEvent)
    stopKeepAlive()
    // The listeners are removed before the second stopKeepAlive, so its notifications reach
    // neither list.
    offKeepAliveStateChangeByJs(onJsState)
    offKeepAliveEventByJs(onJsEvent)
    stopKeepAlive()
    assertEquals(listOf("running", "stopping", "stopped"), jsStates)
    assertEquals(listOf("serviceStopping", "serviceStopped"), jsEvents)
  }

  @Test
  fun tappingTheNotificationRecordsTheInteraction() {
    Host.addLauncherActivity()
    val clicks = mutableListOf<KeepAliveEvent>()
    // Only click events are kept, so the assertions can use single().
    onKeepAliveEvent { event -> if (event.type == "notificationClicked") clicks += event }
    start(KeepAliveNotificationOptions(clickPayload = "page=sync"))
    val tap = shadowOf(notificationOf(runService().get()).contentIntent).savedIntent
    // Launching an activity with the tapped intent is what records the interaction.
    Robolectric.buildActivity(Activity::class.java, tap).setup()
    val interaction = getLastNotificationInteractionByJs()!!
    assertEquals("page=sync", interaction.payload)
    // The stored interaction and the emitted event share one id and payload.
    assertEquals(interaction.id, clicks.single().id)
    assertEquals("page=sync", clicks.single().payload)
    assertTrue(interaction.clickedAt.toLong() > 0)
    clearLastNotificationInteractionByJs()
    assertNull(getLastNotificationInteraction())
  }
}
