/*
 * Bridges a script-facing keep-alive API to the KeepAliveNative layer, which takes and returns
 * JSON strings. Each entry point gets the app context, normalizes and validates its options,
 * serializes them with JSON.stringify, calls the native method and parses the reply into typed
 * results. Parsing uses tolerant getters and normalize* mappers, so any bad or missing value falls
 * back to a default. Outcomes go through completeSuccess or completeFailure, which call complete
 * after success or fail with the same payload. Module-level lists hold state and event listeners;
 * flags make sure the native listener is registered when the first one is added and cleared when
 * the list empties.
 */
package uts.sdk.modules.hansKeepalive

import android.app.Activity
import android.content.Context

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.dec
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Each alias is a plain String, so the type system does not limit the values; the allowed literals
 * are the ones that the matching normalize* function below passes through.
 */
typealias KeepAliveStatus = String
typealias NotificationPermissionStatus = String
typealias ManufacturerSettingsTarget = String
typealias ManufacturerSettingsOpenedTarget = String
typealias ManufacturerBackgroundSupportLevel = String
typealias KeepAliveAppStandbyBucket = String
typealias KeepAliveEventType = String
typealias KeepAliveReadinessIssueCode = String
typealias KeepAliveReadinessSeverity = String
typealias KeepAliveReadinessRecommendedAction = String

val UniErrorSubject = "hans-keepalive"

/**
 * Controls whether dlog prints anything; setLogEnabled sets it, and isLogEnabled returns it only
 * when the native query throws.
 */
var localLogEnabled = false

/**
 * True while an event listener is registered with KeepAliveNative; it keeps
 * attachNativeEventListenerIfNeeded from registering twice until a detach clears it.
 */
var nativeEventListenerAttached = false

/**
 * Same role as nativeEventListenerAttached, but for the state listener that feeds dispatchState.
 */
var nativeListenerAttached = false

/**
 * Maps the numeric error codes to default messages. The code uses 9012002 for validation errors,
 * 9012003 for start and missing-context errors, 9012004 for notification updates, 9012007 for
 * settings screens, 9012009 for activity or request errors, 9012010 for an undeclared permission
 * and 9012012 for stop.
 */
val KeepAliveErrors = Map<Number, String>(_uA(
    _uA(9012001 as Number, "current platform is not supported"),
    _uA(9012002 as Number, "invalid keep alive options"),
    _uA(9012003 as Number, "failed to start foreground service"),
    _uA(9012004 as Number, "failed to create foreground notification"),
    _uA(9012005 as Number, "failed to acquire wake lock"),
    _uA(9012006 as Number, "failed to acquire Wi-Fi lock"),
    _uA(9012007 as Number, "failed to open system settings"),
    _uA(9012008 as Number, "foreground service type is not supported by the current system"),
    _uA(9012009 as Number, "an Android activity is required for this operation"),
    _uA(9012010 as Number, "required permission is not declared"),
    _uA(9012011 as Number, "failed to persist keep alive configuration"),
    _uA(9012012 as Number, "failed to stop foreground service"),
    _uA(9012013 as Number, "foreground service start is not allowed from the current background state"),
    _uA(9012014 as Number, "foreground service permission or declared type was rejected")
))

/**
 * The runtime permission that requestNotificationPermission asks for; its name also appears in the
 * undeclared-permission failure message.
 */
val NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS"

/**
 * These defaults fill the notification fields that startKeepAlive receives blank or missing, and
 * they also seed defaultConfig and the fallbacks in parseConfig.
 */
val DEFAULT_CHANNEL_ID = "hans_android_keepalive";

val DEFAULT_CHANNEL_NAME = "Background tasks";

val DEFAULT_CHANNEL_DESCRIPTION = "User-initiated background task with a visible ongoing notification";

val DEFAULT_TITLE = "后台任务运行中";

val DEFAULT_CONTENT = "点击返回应用";

val DEFAULT_NOTIFICATION_ID: Number = 24120;

val DEFAULT_STOP_ACTION_TEXT = "停止";

/**
 * Inclusive lower bound in milliseconds for the wake lock and Wi-Fi lock timeouts.
 */
val MIN_LOCK_TIMEOUT_MS: Number = 1000;

/**
 * Inclusive upper bound: 7 * 24 * 60 * 60 * 1000 = 604800000 ms, which is seven days and matches
 * the number in the validation messages.
 */
val MAX_LOCK_TIMEOUT_MS: Number = 7 * 24 * 60 * 60 * 1000;

/**
 * State listeners in registration order. onKeepAliveStateChange skips a callback that is already
 * in the list by reference, offKeepAliveStateChange(null) replaces the whole list, and
 * dispatchState loops over a copy.
 */
var stateCallbacks: UTSArray<(KeepAliveState) -> Unit> = UTSArray<(KeepAliveState) -> Unit>();

/**
 * Event listeners. They follow the same rules as stateCallbacks, using the event-side on, off and
 * dispatch functions.
 */
var eventCallbacks: UTSArray<(KeepAliveEvent) -> Unit> = UTSArray<(KeepAliveEvent) -> Unit>();

/**
 * Turns any throw from UTSAndroid into null, so callers can take their missing-context branch
 * instead of crashing.
 */
fun getAppContextOrNull(): Context? {
  return try {
    UTSAndroid.getAppContext()
  } catch (e: Throwable) {
    null
  }
}

/**
 * Activity lookup with the same throw-to-null rule; only requestNotificationPermission needs an
 * activity, to show the system dialog.
 */
fun getUniActivityOrNull(): Activity? {
  return try {
    UTSAndroid.getUniActivity()
  } catch (_: Throwable) {
    null
  }
}

/**
 * Calls an optional callback with an unchecked cast to a one-argument function. A null callback is
 * ignored. Any exception from the call is logged and swallowed, so a throwing success callback
 * does not stop complete from running next.
 */
fun safeInvoke(callback: Any?, payload: Any) {
  if (callback == null) return
  try {
    (callback as (Any) -> Unit)(payload)
  } catch (e: Throwable) {
    dlog("callback failed", e)
  }
}

/**
 * Prints nothing unless localLogEnabled is true. A payload is appended as JSON, and a failure
 * during stringify or logging is swallowed.
 */
fun dlog(message: String, payload: Any? = null) {
  if (!localLogEnabled) return
  try {
    if (payload == null) {
      console.log("[hans-keepalive] " + message)
    } else {
      console.log("[hans-keepalive] " + message + " " + JSON.stringify(payload))
    }
  } catch (_: Throwable) {
  }
}

/**
 * Any parse failure gives an empty object, so every parse* function below falls back to its
 * defaults; "not json" and "{}" therefore give the same result.
 */
fun parseJsonObject(raw: String): UTSJSONObject {
  return try {
    UTSJSONObject(JSON.parse(raw))
  } catch (_: Throwable) {
    UTSJSONObject()
  }
}

/**
 * An absent or null key returns defaultValue; a string is returned as it is; any other value is
 * converted with toString(10), so the number 5 becomes "5". A stored empty string comes back as
 * "", not as the default.
 */
fun getAnyString(json: UTSJSONObject, key: String, defaultValue: String = ""): String {
  return try {
    val value = json.getAny(key) ?: return defaultValue
    if (UTSAndroid.`typeof`(value) == "string") {
      value as String
    } else {
      "" + value.toString(10)
    }
  } catch (_: Throwable) {
    defaultValue
  }
}

/**
 * Same conversion as getAnyString, but an absent key gives null, so callers can tell a missing
 * field from an empty one.
 */
fun getNullableString(json: UTSJSONObject, key: String): String? {
  return try {
    val value = json.getAny(key) ?: return null
    if (UTSAndroid.`typeof`(value) == "string") {
      value as String
    } else {
      "" + value.toString(10)
    }
  } catch (_: Throwable) {
    null
  }
}

/**
 * An absent key returns defaultValue; a present key is read through getNumber with the same
 * default, and any throw also returns the default.
 */
fun getAnyNumber(json: UTSJSONObject, key: String, defaultValue: Number = 0): Number {
  return try {
    val value = json.getAny(key)
    if (value == null) defaultValue else json.getNumber(key, defaultValue)
  } catch (_: Throwable) {
    defaultValue
  }
}

/**
 * Gives null only when the key is absent; a present value is read with getNumber, with 0 as that
 * call's fallback.
 */
fun getNullableNumber(json: UTSJSONObject, key: String): Number? {
  return try {
    val value = json.getAny(key)
    if (value == null) null else json.getNumber(key, 0)
  } catch (_: Throwable) {
    null
  }
}

/**
 * Error-code fields use the same nullable number read; the separate name only marks their purpose
 * at call sites.
 */
fun getNullableErrorCode(json: UTSJSONObject, key: String): Number? {
  return getNullableNumber(json, key)
}

/**
 * Loose boolean read. A boolean is returned as it is; a number is true unless it equals 0, so 2
 * gives true and 0 gives false; a string is true only if it is exactly "true", so "TRUE" gives
 * false; any other type, or a throw, gives defaultValue.
 */
fun getAnyBoolean(json: UTSJSONObject, key: String, defaultValue: Boolean = false): Boolean {
  return try {
    val value = json.getAny(key)
    if (value == null) {
      defaultValue
    } else if (UTSAndroid.`typeof`(value) == "boolean") {
      value as Boolean
    } else if (UTSAndroid.`typeof`(value) == "number") {
      !numberEquals(value as Number, 0)
    } else if (UTSAndroid.`typeof`(value) == "string") {
      (value as String) == "true"
    } else {
      defaultValue
    }
  } catch (_: Throwable) {
    defaultValue
  }
}

/**
 * Null only when the key is absent; otherwise the same coercion as getAnyBoolean with false as the
 * default, so a value that is an object gives false, not null.
 */
fun getNullableBoolean(json: UTSJSONObject, key: String): Boolean? {
  return try {
    if (json.getAny(key) == null) null else getAnyBoolean(json, key, false)
  } catch (_: Throwable) {
    null
  }
}

/**
 * Every normalize* function below passes its known literals through unchanged and maps anything
 * else, including "", to one fallback; for status that fallback is "stopped".
 */
fun normalizeStatus(value: String): KeepAliveStatus {
  return when (value) {
    "starting" -> "starting"
    "running" -> "running"
    "stopping" -> "stopping"
    "failed" -> "failed"
    else -> "stopped"
  }
}

/**
 * Unknown permission strings become "notDetermined".
 */
fun normalizePermissionStatus(value: String): NotificationPermissionStatus {
  return when (value) {
    "granted" -> "granted"
    "denied" -> "denied"
    "notRequired" -> "notRequired"
    else -> "notDetermined"
  }
}

/**
 * Unknown targets become "recommended", the same value openManufacturerBackgroundSettings uses
 * when no target is given.
 */
fun normalizeManufacturerSettingsTarget(value: String): ManufacturerSettingsTarget {
  return when (value) {
    "autoStart" -> "autoStart"
    "battery" -> "battery"
    else -> "recommended"
  }
}

/**
 * The opened target has no "recommended" value; anything not listed is reported as "battery".
 */
fun normalizeManufacturerOpenedTarget(value: String): ManufacturerSettingsOpenedTarget {
  return when (value) {
    "autoStart" -> "autoStart"
    "applicationDetails" -> "applicationDetails"
    else -> "battery"
  }
}

/**
 * Unknown support levels become "standard".
 */
fun normalizeManufacturerSupportLevel(value: String): ManufacturerBackgroundSupportLevel {
  return when (value) {
    "supported" -> "supported"
    "experimental" -> "experimental"
    "unsupported" -> "unsupported"
    else -> "standard"
  }
}

/**
 * Bucket names outside the listed set become "unknown".
 */
fun normalizeAppStandbyBucket(value: String): KeepAliveAppStandbyBucket {
  return when (value) {
    "active" -> "active"
    "exempted" -> "exempted"
    "workingSet" -> "workingSet"
    "frequent" -> "frequent"
    "rare" -> "rare"
    "restricted" -> "restricted"
    "never" -> "never"
    else -> "unknown"
  }
}

/**
 * Unrecognized event types are reported as "operationFailed", which parseEventObject also uses as
 * the default when the type is missing.
 */
fun normalizeEventType(value: String): KeepAliveEventType {
  return when (value) {
    "serviceStarting" -> "serviceStarting"
    "serviceRunning" -> "serviceRunning"
    "serviceStopping" -> "serviceStopping"
    "serviceStopped" -> "serviceStopped"
    "serviceDestroyed" -> "serviceDestroyed"
    "serviceFailed" -> "serviceFailed"
    "taskRemoved" -> "taskRemoved"
    "wakeLockTimedOut" -> "wakeLockTimedOut"
    "wifiLockTimedOut" -> "wifiLockTimedOut"
    "notificationClicked" -> "notificationClicked"
    "notificationUpdated" -> "notificationUpdated"
    "screenOn" -> "screenOn"
    "screenOff" -> "screenOff"
    "appForeground" -> "appForeground"
    "appBackground" -> "appBackground"
    else -> "operationFailed"
  }
}

/**
 * Any unrecognized issue code falls back to "notificationPermissionNotGranted", not to a neutral
 * value.
 */
fun normalizeReadinessIssueCode(value: String): KeepAliveReadinessIssueCode {
  return when (value) {
    "notificationsDisabled" -> "notificationsDisabled"
    "notificationChannelDisabled" -> "notificationChannelDisabled"
    "backgroundRestricted" -> "backgroundRestricted"
    "batteryOptimizationActive" -> "batteryOptimizationActive"
    "standbyRestricted" -> "standbyRestricted"
    "powerSaveModeActive" -> "powerSaveModeActive"
    "deviceIdleModeActive" -> "deviceIdleModeActive"
    "manufacturerSetupRecommended" -> "manufacturerSetupRecommended"
    else -> "notificationPermissionNotGranted"
  }
}

/**
 * Only "blocker" is kept; every other severity, including a missing one, becomes "warning".
 */
fun normalizeReadinessSeverity(value: String): KeepAliveReadinessSeverity {
  return when (value) {
    "blocker" -> "blocker"
    else -> "warning"
  }
}

/**
 * Unknown recommended actions become "none".
 */
fun normalizeReadinessAction(value: String): KeepAliveReadinessRecommendedAction {
  return when (value) {
    "notificationSettings" -> "notificationSettings"
    "batteryOptimizationSettings" -> "batteryOptimizationSettings"
    "manufacturerSettings" -> "manufacturerSettings"
    else -> "none"
  }
}

/**
 * A missing id gives "" and a missing timestamp gives 0; detail, errorCode and payload stay null
 * when absent.
 */
fun parseEventObject(json: UTSJSONObject): KeepAliveEvent {
  return KeepAliveEvent(
    id = getAnyString(json, "id"),
    type = normalizeEventType(getAnyString(json, "type", "operationFailed")),
    timestamp = getAnyNumber(json, "timestamp"),
    detail = getNullableString(json, "detail"),
    errorCode = getNullableErrorCode(json, "errorCode"),
    payload = getNullableString(json, "payload")
  )
}

fun parseEvent(raw: String): KeepAliveEvent {
  return parseEventObject(parseJsonObject(raw))
}

/**
 * Expects a JSON array. Each element is stringified and parsed again so the tolerant getters apply
 * to it. A reply that is not an array makes the cast throw, and the empty list is returned; a
 * throw partway keeps the events already pushed.
 */
fun parseEvents(raw: String): UTSArray<KeepAliveEvent> {
  val events = UTSArray<KeepAliveEvent>()
  try {
    val list = JSON.parse(raw) as UTSArray<Any?>
    var index = 0
    while (index < list.length) {
      val event = parseEventObject(parseJsonObject(JSON.stringify(list[index])))
      events.push(event)
      index++
    }
  } catch (_: Throwable) {
  }
  return events
}

/**
 * The literal "null" or an empty reply means there is no interaction, and so does an object whose
 * id is missing or empty.
 */
fun parseNotificationInteraction(raw: String): KeepAliveNotificationInteraction? {
  if (raw == "null" || raw.isEmpty()) return null
  val json = parseJsonObject(raw)
  val id = getAnyString(json, "id")
  if (id.isEmpty()) return null
  return KeepAliveNotificationInteraction(
    id = id,
    payload = getNullableString(json, "payload"),
    clickedAt = getAnyNumber(json, "clickedAt")
  )
}

/**
 * Only entries in "issues" that are JSON objects become issues; other entries are skipped.
 * capturedAt falls back to the current time when absent.
 */
fun parseBackgroundReadiness(raw: String): KeepAliveBackgroundReadiness {
  val json = parseJsonObject(raw)
  val issues = UTSArray<KeepAliveReadinessIssue>()
  try {
    val rawIssues = json.getArray("issues")
    if (rawIssues != null) {
      for (rawIssue in rawIssues) {
        if (rawIssue is UTSJSONObject) {
          issues.push(
            KeepAliveReadinessIssue(
              code = normalizeReadinessIssueCode(getAnyString(rawIssue, "code")),
              severity = normalizeReadinessSeverity(getAnyString(rawIssue, "severity")),
              action = normalizeReadinessAction(getAnyString(rawIssue, "action"))
            )
          )
        }
      }
    }
  } catch (_: Throwable) {
  }
  return KeepAliveBackgroundReadiness(
    ready = getAnyBoolean(json, "ready"),
    score = getAnyNumber(json, "score"),
    issues = issues,
    capturedAt = getAnyNumber(json, "capturedAt", Date().getTime())
  )
}

/**
 * With "{}" this gives status "stopped", every flag false, permission "notDetermined", service
 * type "specialUse" and updatedAt set to now. The getters use this default state when the native
 * layer cannot be reached.
 */
fun parseState(raw: String): KeepAliveState {
  val json = parseJsonObject(raw)
  return KeepAliveState(
    status = normalizeStatus(getAnyString(json, "status", "stopped")),
    serviceAlive = getAnyBoolean(json, "serviceAlive"),
    desiredRunning = getAnyBoolean(json, "desiredRunning"),
    wakeLockHeld = getAnyBoolean(json, "wakeLockHeld"),
    wakeLockAcquiredAt = getNullableNumber(json, "wakeLockAcquiredAt"),
    wakeLockTimeoutAt = getNullableNumber(json, "wakeLockTimeoutAt"),
    wakeLockHeldDurationMs = getNullableNumber(json, "wakeLockHeldDurationMs"),
    wifiLockHeld = getAnyBoolean(json, "wifiLockHeld"),
    wifiLockAcquiredAt = getNullableNumber(json, "wifiLockAcquiredAt"),
    wifiLockTimeoutAt = getNullableNumber(json, "wifiLockTimeoutAt"),
    wifiLockHeldDurationMs = getNullableNumber(json, "wifiLockHeldDurationMs"),
    notificationPermission = normalizePermissionStatus(getAnyString(json, "notificationPermission", "notDetermined")),
    notificationPermissionDeclared = getAnyBoolean(json, "notificationPermissionDeclared"),
    notificationsEnabled = getAnyBoolean(json, "notificationsEnabled"),
    notificationChannelEnabled = getNullableBoolean(json, "notificationChannelEnabled"),
    ignoringBatteryOptimizations = getAnyBoolean(json, "ignoringBatteryOptimizations"),
    foregroundServiceType = getAnyString(json, "foregroundServiceType", "specialUse"),
    startedAt = getNullableNumber(json, "startedAt"),
    updatedAt = getAnyNumber(json, "updatedAt", Date().getTime()),
    lastErrorCode = getNullableErrorCode(json, "lastErrorCode"),
    lastError = getNullableString(json, "lastError")
  )
}

/**
 * With "{}" this gives required false and status "notDetermined"; requestNotificationPermission
 * treats required false as nothing to request.
 */
fun parseNotificationPermission(raw: String): NotificationPermissionResult {
  val json = parseJsonObject(raw)
  return NotificationPermissionResult(
    status = normalizePermissionStatus(getAnyString(json, "status", "notDetermined")),
    required = getAnyBoolean(json, "required"),
    declared = getAnyBoolean(json, "declared"),
    notificationsEnabled = getAnyBoolean(json, "notificationsEnabled"),
    channelEnabled = getNullableBoolean(json, "channelEnabled"),
    doNotAskAgain = getNullableBoolean(json, "doNotAskAgain")
  )
}

/**
 * The native reply is flat: the exit record comes from the lastExit* keys and is built only when
 * lastExitReasonCode is present. Its summary is built only when lastExitSummaryVersion is also
 * present.
 */
fun parseBackgroundDiagnostics(raw: String): KeepAliveBackgroundDiagnostics {
  val json = parseJsonObject(raw)
  val exitReasonCode = getNullableNumber(json, "lastExitReasonCode")
  val lastProcessExit: KeepAliveProcessExitRecord?
  if (exitReasonCode == null) {
    lastProcessExit = null
  } else {
    val summaryVersion = getNullableNumber(json, "lastExitSummaryVersion")
    val summary: KeepAliveProcessStateSummary?
    if (summaryVersion == null) {
      summary = null
    } else {
      summary = KeepAliveProcessStateSummary(
        version = summaryVersion,
        status = normalizeStatus(getAnyString(json, "lastExitSummaryStatus", "stopped")),
        desiredRunning = getAnyBoolean(json, "lastExitSummaryDesiredRunning"),
        wakeLockHeld = getAnyBoolean(json, "lastExitSummaryWakeLockHeld"),
        wifiLockHeld = getAnyBoolean(json, "lastExitSummaryWifiLockHeld"),
        updatedAt = getAnyNumber(json, "lastExitSummaryUpdatedAt")
      )
    }
    lastProcessExit = KeepAliveProcessExitRecord(
      reasonCode = exitReasonCode,
      reason = getAnyString(json, "lastExitReason", "unknown"),
      description = getNullableString(json, "lastExitDescription"),
      timestamp = getAnyNumber(json, "lastExitTimestamp"),
      status = getAnyNumber(json, "lastExitStatus"),
      pid = getAnyNumber(json, "lastExitPid"),
      processName = getAnyString(json, "lastExitProcessName"),
      processStateSummary = summary
    )
  }

  return KeepAliveBackgroundDiagnostics(
    backgroundRestricted = getAnyBoolean(json, "backgroundRestricted"),
    powerSaveMode = getAnyBoolean(json, "powerSaveMode"),
    deviceIdleMode = getAnyBoolean(json, "deviceIdleMode"),
    interactive = getAnyBoolean(json, "interactive"),
    ignoringBatteryOptimizations = getAnyBoolean(json, "ignoringBatteryOptimizations"),
    standbyBucket = normalizeAppStandbyBucket(getAnyString(json, "standbyBucket", "unknown")),
    standbyBucketValue = getNullableNumber(json, "standbyBucketValue"),
    charging = getAnyBoolean(json, "charging"),
    batteryLevel = getNullableNumber(json, "batteryLevel"),
    networkConnected = getAnyBoolean(json, "networkConnected"),
    activeNetworkMetered = getNullableBoolean(json, "activeNetworkMetered"),
    activeNetworkRoaming = getNullableBoolean(json, "activeNetworkRoaming"),
    lowStorage = getAnyBoolean(json, "lowStorage"),
    exitHistoryAvailable = getAnyBoolean(json, "exitHistoryAvailable"),
    lastProcessExit = lastProcessExit,
    capturedAt = getAnyNumber(json, "capturedAt", Date().getTime())
  )
}

fun parseManufacturerBackgroundInfo(raw: String): ManufacturerBackgroundInfo {
  val json = parseJsonObject(raw)
  // Only "autoStart" is kept as the recommended target; any other value, including "recommended",
  // becomes "battery".
  val target = if (getAnyString(json, "recommendedTarget", "battery") == "autoStart") "autoStart" else "battery"
  // helpSource is fixed here whatever the reply holds; only helpUrl and the device fields come
  // from the JSON.
  return ManufacturerBackgroundInfo(
    manufacturer = getAnyString(json, "manufacturer"),
    brand = getAnyString(json, "brand"),
    family = getAnyString(json, "family", "generic"),
    supportLevel = normalizeManufacturerSupportLevel(getAnyString(json, "supportLevel", "standard")),
    manufacturerSettingsRecommended = getAnyBoolean(json, "manufacturerSettingsRecommended"),
    recommendedTarget = target,
    helpUrl = getAnyString(json, "helpUrl", "https://dontkillmyapp.com/general"),
    helpSource = "dontKillMyApp"
  )
}

fun parseOpenManufacturerBackgroundHelpResult(raw: String): OpenManufacturerBackgroundHelpResult {
  val json = parseJsonObject(raw)
  // The source is fixed, as in parseManufacturerBackgroundInfo; url falls back to "".
  return OpenManufacturerBackgroundHelpResult(
    manufacturer = getAnyString(json, "manufacturer"),
    brand = getAnyString(json, "brand"),
    family = getAnyString(json, "family", "generic"),
    source = "dontKillMyApp",
    url = getAnyString(json, "url")
  )
}

/**
 * requestedTarget falls back to "recommended" and openedTarget to "battery", each through its own
 * normalizer.
 */
fun parseOpenManufacturerBackgroundSettingsResult(raw: String): OpenManufacturerBackgroundSettingsResult {
  val json = parseJsonObject(raw)
  return OpenManufacturerBackgroundSettingsResult(
    manufacturer = getAnyString(json, "manufacturer"),
    brand = getAnyString(json, "brand"),
    family = getAnyString(json, "family", "generic"),
    supportLevel = normalizeManufacturerSupportLevel(getAnyString(json, "supportLevel", "standard")),
    requestedTarget = normalizeManufacturerSettingsTarget(getAnyString(json, "requestedTarget", "recommended")),
    openedTarget = normalizeManufacturerOpenedTarget(getAnyString(json, "openedTarget", "battery")),
    destination = getAnyString(json, "destination"),
    fallbackUsed = getAnyBoolean(json, "fallbackUsed")
  )
}

/**
 * Uses the same defaults as startKeepAlive, with both locks off and no timeouts.
 * getKeepAliveConfig returns it when the context or the native call is missing, so
 * updateKeepAliveNotification then merges onto these values.
 */
fun defaultConfig(): KeepAliveConfig {
  return KeepAliveConfig(
    notification = KeepAliveNotificationConfig(
      channelId = DEFAULT_CHANNEL_ID,
      channelName = DEFAULT_CHANNEL_NAME,
      channelDescription = DEFAULT_CHANNEL_DESCRIPTION,
      title = DEFAULT_TITLE,
      content = DEFAULT_CONTENT,
      notificationId = DEFAULT_NOTIFICATION_ID,
      smallIconResourceName = null,
      showStopAction = true,
      stopActionText = DEFAULT_STOP_ACTION_TEXT,
      clickPayload = null
    ),
    wakeLockEnabled = false,
    wakeLockTimeoutMs = null,
    wifiLockEnabled = false,
    wifiLockTimeoutMs = null,
    processStateSummaryEnabled = false
  )
}

/**
 * Reads the flat key layout that startKeepAlive and updateKeepAliveNotification send; a field that
 * is absent keeps the same default startKeepAlive would use.
 */
fun parseConfig(raw: String): KeepAliveConfig {
  val json = parseJsonObject(raw)
  return KeepAliveConfig(
    notification = KeepAliveNotificationConfig(
      channelId = getAnyString(json, "channelId", DEFAULT_CHANNEL_ID),
      channelName = getAnyString(json, "channelName", DEFAULT_CHANNEL_NAME),
      channelDescription = getAnyString(json, "channelDescription", DEFAULT_CHANNEL_DESCRIPTION),
      title = getAnyString(json, "title", DEFAULT_TITLE),
      content = getAnyString(json, "content", DEFAULT_CONTENT),
      notificationId = getAnyNumber(json, "notificationId", DEFAULT_NOTIFICATION_ID),
      smallIconResourceName = getNullableString(json, "smallIconResourceName"),
      showStopAction = getAnyBoolean(json, "showStopAction", true),
      stopActionText = getAnyString(json, "stopActionText", DEFAULT_STOP_ACTION_TEXT),
      clickPayload = getNullableString(json, "clickPayload")
    ),
    wakeLockEnabled = getAnyBoolean(json, "wakeLockEnabled"),
    wakeLockTimeoutMs = getNullableNumber(json, "wakeLockTimeoutMs"),
    wifiLockEnabled = getAnyBoolean(json, "wifiLockEnabled"),
    wifiLockTimeoutMs = getNullableNumber(json, "wifiLockTimeoutMs"),
    processStateSummaryEnabled = getAnyBoolean(json, "processStateSummaryEnabled")
  )
}

/**
 * Parses the reply once and hands the same state to each listener. It loops over a copy from
 * slice, so a listener that calls on or off during dispatch does not shift the indices of this
 * loop. Each call has its own try, so one throwing listener does not block the rest.
 */
fun dispatchState(raw: String) {
  val state = parseState(raw)
  val callbacks = stateCallbacks.slice()
  var index = 0
  while (index < callbacks.length) {
    try {
      callbacks[index](state)
    } catch (e: Throwable) {
      dlog("state callback failed", e)
    }
    index++
  }
}

/**
 * Event counterpart of dispatchState, with the same copy-then-iterate rule and per-callback error
 * isolation.
 */
fun dispatchEvent(raw: String) {
  val event = parseEvent(raw)
  val callbacks = eventCallbacks.slice()
  var index = 0
  while (index < callbacks.length) {
    try {
      callbacks[index](event)
    } catch (e: Throwable) {
      dlog("event callback failed", e)
    }
    index++
  }
}

/**
 * Registers the native state listener at most once, and only when there is at least one callback.
 * With no context it returns before setting the flag, so a later onKeepAliveStateChange tries
 * again.
 */
fun attachNativeListenerIfNeeded() {
  if (nativeListenerAttached) return
  if (numberEquals(stateCallbacks.length, 0)) return
  val context = getAppContextOrNull() ?: return
  KeepAliveNative.setStateListener(context) { raw ->
    dispatchState(raw)
  }
  nativeListenerAttached = true
}

/**
 * Unregisters only when a listener is attached and no callbacks remain. The flag is cleared even
 * when no context is available for the unregister call.
 */
fun detachNativeListenerIfUnused() {
  if (!nativeListenerAttached) return
  if (stateCallbacks.length > 0) return
  val context = getAppContextOrNull()
  if (context != null) {
    KeepAliveNative.setStateListener(context, null)
  }
  nativeListenerAttached = false
}

/**
 * Event-side twin of attachNativeListenerIfNeeded, keyed on eventCallbacks and
 * nativeEventListenerAttached.
 */
fun attachNativeEventListenerIfNeeded() {
  if (nativeEventListenerAttached) return
  if (numberEquals(eventCallbacks.length, 0)) return
  val context = getAppContextOrNull() ?: return
  KeepAliveNative.setEventListener(context) { raw ->
    dispatchEvent(raw)
  }
  nativeEventListenerAttached = true
}

/**
 * Event-side twin of detachNativeListenerIfUnused, with the same rule of clearing the flag without
 * a context.
 */
fun detachNativeEventListenerIfUnused() {
  if (!nativeEventListenerAttached) return
  if (eventCallbacks.length > 0) return
  val context = getAppContextOrNull()
  if (context != null) {
    KeepAliveNative.setEventListener(context, null)
  }
  nativeEventListenerAttached = false
}

/**
 * Always calls success before complete, with the identical payload object.
 */
fun completeSuccess(success: Any?, complete: Any?, payload: Any) {
  safeInvoke(success, payload)
  safeInvoke(complete, payload)
}

/**
 * One KeepAliveFailImpl instance goes to both fail and complete. message may be null, as in the
 * missing-activity case of requestNotificationPermission.
 */
fun completeFailure(fail: Any?, complete: Any?, code: Number, message: String? = null) {
  val payload = KeepAliveFailImpl(errCode = code, overrideMessage = message)
  safeInvoke(fail, payload)
  safeInvoke(complete, payload)
}

/**
 * After a native throw, it reads the native state and prefers its lastErrorCode and lastError,
 * each falling back on its own. For example, a state with lastErrorCode 9012013 and no lastError
 * reports 9012013 with the fallback message. If reading the state also throws, both fallbacks are
 * used.
 */
fun completeNativeFailure(context: Context, fail: Any?, complete: Any?, fallbackCode: Number, fallbackMessage: String) {
  try {
    val state = parseState(KeepAliveNative.getState(context))
    completeFailure(fail, complete, state.lastErrorCode ?: fallbackCode, state.lastError ?: fallbackMessage)
  } catch (_: Throwable) {
    completeFailure(fail, complete, fallbackCode, fallbackMessage)
  }
}

/**
 * Trims the value; null, empty or whitespace-only input returns defaultValue. For example, "  Hi "
 * gives "Hi" and "   " gives the default.
 */
fun normalizedText(value: String?, defaultValue: String): String {
  val trimmed = value?.trim()
  return if (trimmed.isNullOrEmpty()) defaultValue else trimmed
}

/**
 * Returns an error message or null. The accepted length is 1 to maxLength inclusive; for example,
 * a 41-character stopActionText with max 40 gives "stopActionText must contain 1 to 40
 * characters". Callers pass normalized text, so the empty case arises only when the fallback
 * itself is empty.
 */
fun validateText(value: String, name: String, maxLength: Number): String? {
  return if (value.isEmpty() || value.length > maxLength) {
    name + " must contain 1 to " + maxLength.toString(10) + " characters"
  } else {
    null
  }
}

/**
 * Each validation step runs only while validationError is still null, so only the first problem in
 * this fixed order is reported, with code 9012002, and the native layer is not called.
 */
val startKeepAlive: (options: StartKeepAliveOptions) -> Unit = fun(options: StartKeepAliveOptions) {
  val context = getAppContextOrNull()
  if (context == null) {
    completeFailure(options.fail, options.complete, 9012003, "app context is unavailable")
    return
  }

  val notification = options.notification
  val channelId = normalizedText(notification?.channelId, DEFAULT_CHANNEL_ID)
  val channelName = normalizedText(notification?.channelName, DEFAULT_CHANNEL_NAME)
  val channelDescription = normalizedText(notification?.channelDescription, DEFAULT_CHANNEL_DESCRIPTION)
  val title = normalizedText(notification?.title, DEFAULT_TITLE)
  val content = normalizedText(notification?.content, DEFAULT_CONTENT)
  val notificationId: Number = notification?.notificationId ?: DEFAULT_NOTIFICATION_ID
  // Unlike the text fields, a blank icon name becomes null rather than a default, so the native
  // side gets no icon name.
  val smallIconResourceName = notification?.smallIconResourceName?.trim()?.ifEmpty { null }
  val showStopAction = notification?.showStopAction ?: true
  val stopActionText = normalizedText(notification?.stopActionText, DEFAULT_STOP_ACTION_TEXT)
  // The click payload is neither trimmed nor defaulted; only its length is checked below.
  val clickPayload = notification?.clickPayload
  val wakeLockTimeoutMs = options.wakeLockTimeoutMs
  val wifiLockTimeoutMs = options.wifiLockTimeoutMs
  var validationError = validateText(channelId, "channelId", 100)
  // Allows only ASCII letters, digits, dot, underscore and hyphen; "my channel" fails because of
  // the space.
  if (validationError == null && !UTSRegExp("^[A-Za-z0-9._-]+$", "").test(channelId)) {
    validationError = "channelId contains unsupported characters"
  }
  if (validationError == null) {
    validationError = validateText(channelName, "channelName", 100)
  }
  if (validationError == null) {
    validationError = validateText(channelDescription, "channelDescription", 300)
  }
  if (validationError == null) {
    validationError = validateText(title, "title", 120)
  }
  if (validationError == null) {
    validationError = validateText(content, "content", 240)
  }
  if (validationError == null) {
    validationError = validateText(stopActionText, "stopActionText", 40)
  }
  // A null payload is allowed; a non-null one may hold at most 1024 characters.
  if (validationError == null && clickPayload != null && clickPayload.length > 1_024) {
    validationError = "clickPayload must contain at most 1024 characters"
  }
  // The name must start with a lowercase letter, followed only by lowercase letters, digits or
  // underscores, and be at most 100 characters; "Ic_x" fails because of the capital letter.
  if (validationError == null && smallIconResourceName != null && (
      smallIconResourceName.length > 100 || !UTSRegExp("^[a-z][a-z0-9_]*$", "").test(smallIconResourceName)
    )) {
    validationError = "smallIconResourceName must be a lowercase Android resource name"
  }
  // Integer test by floor equality: 3.5 floors to 3, which is not equal to 3.5, so it fails; 0 and
  // negative numbers fail the first check.
  if (validationError == null && (
      notificationId <= 0 || !numberEquals(io.dcloud.uts.Math.floor(notificationId), notificationId)
    )) {
    validationError = "notificationId must be a positive integer"
  }
  // A null timeout skips this check. Otherwise the value must be an integer from 1000 to
  // 604800000; 999 fails and 1000 passes. The timeout is checked even when wakeLockEnabled is
  // false.
  if (validationError == null && wakeLockTimeoutMs != null && (
      !numberEquals(io.dcloud.uts.Math.floor(wakeLockTimeoutMs), wakeLockTimeoutMs) ||
      wakeLockTimeoutMs < MIN_LOCK_TIMEOUT_MS ||
      wakeLockTimeoutMs > MAX_LOCK_TIMEOUT_MS
    )) {
    validationError = "wakeLockTimeoutMs must be an integer between 1000 and 604800000"
  }
  if (validationError == null && wifiLockTimeoutMs != null && (
      !numberEquals(io.dcloud.uts.Math.floor(wifiLockTimeoutMs), wifiLockTimeoutMs) ||
      wifiLockTimeoutMs < MIN_LOCK_TIMEOUT_MS ||
      wifiLockTimeoutMs > MAX_LOCK_TIMEOUT_MS
    )) {
    validationError = "wifiLockTimeoutMs must be an integer between 1000 and 604800000"
  }
  if (validationError != null) {
    completeFailure(options.fail, options.complete, 9012002, validationError)
    return
  }

  // Flat payload for the native layer. Optional fields that are null are still sent as null keys,
  // and the three enable flags default to false when not given.
  val json = _uO(
    "channelId" to channelId,
    "channelName" to channelName,
    "channelDescription" to channelDescription,
    "title" to title,
    "content" to content,
    "notificationId" to notificationId,
    "smallIconResourceName" to smallIconResourceName,
    "showStopAction" to showStopAction,
    "stopActionText" to stopActionText,
    "clickPayload" to clickPayload,
    "wakeLockEnabled" to (options.wakeLockEnabled ?: false),
    "wakeLockTimeoutMs" to wakeLockTimeoutMs,
    "wifiLockEnabled" to (options.wifiLockEnabled ?: false),
    "wifiLockTimeoutMs" to wifiLockTimeoutMs,
    "processStateSummaryEnabled" to (options.processStateSummaryEnabled ?: false)
  )

  // The native start call returns the new state as JSON. A throw is reported through
  // completeNativeFailure, with 9012003 as the fallback code.
  try {
    val raw = KeepAliveNative.start(context, JSON.stringify(json))
    val state = parseState(raw)
    completeSuccess(options.success, options.complete, state)
  } catch (e: Throwable) {
    dlog("start failed", e)
    completeNativeFailure(context, options.fail, options.complete, 9012003, "failed to start foreground service")
  }
}

/**
 * Merges the new notification fields onto the current config from getKeepAliveConfig; a field that
 * is omitted or blank keeps its current value. The lock and summary settings are copied from the
 * current config, so an update never changes them.
 */
val updateKeepAliveNotification: (options: UpdateKeepAliveNotificationOptions) -> Unit = fun(options: UpdateKeepAliveNotificationOptions) {
  val context = getAppContextOrNull()
  if (context == null) {
    completeFailure(options.fail, options.complete, 9012003, "app context is unavailable")
    return
  }

  val current = getKeepAliveConfig()
  val notification = options.notification
  val channelId = normalizedText(notification.channelId, current.notification.channelId)
  val channelName = normalizedText(notification.channelName, current.notification.channelName)
  val channelDescription = normalizedText(notification.channelDescription, current.notification.channelDescription)
  val title = normalizedText(notification.title, current.notification.title)
  val content = normalizedText(notification.content, current.notification.content)
  val notificationId: Number = notification.notificationId ?: current.notification.notificationId
  // Three cases: null keeps the current icon, a blank string clears it to null, and any other
  // value is trimmed and replaces it.
  val smallIconResourceName = if (notification.smallIconResourceName == null) {
    current.notification.smallIconResourceName
  } else {
    notification.smallIconResourceName!!.trim().ifEmpty { null }
  }
  val showStopAction = notification.showStopAction ?: current.notification.showStopAction
  val stopActionText = normalizedText(notification.stopActionText, current.notification.stopActionText)
  // clearClickPayload set to true forces null. Otherwise a new non-null payload, even "", replaces
  // the current one, and null keeps it.
  val clickPayload = if (options.clearClickPayload == true) null else notification.clickPayload ?: current.notification.clickPayload

  // Same rules and order as in startKeepAlive, minus the lock timeout checks, because those values
  // are copied from the stored config.
  var validationError = validateText(channelId, "channelId", 100)
  if (validationError == null && !UTSRegExp("^[A-Za-z0-9._-]+$", "").test(channelId)) {
    validationError = "channelId contains unsupported characters"
  }
  if (validationError == null) validationError = validateText(channelName, "channelName", 100)
  if (validationError == null) validationError = validateText(channelDescription, "channelDescription", 300)
  if (validationError == null) validationError = validateText(title, "title", 120)
  if (validationError == null) validationError = validateText(content, "content", 240)
  if (validationError == null) validationError = validateText(stopActionText, "stopActionText", 40)
  if (validationError == null && clickPayload != null && clickPayload.length > 1_024) {
    validationError = "clickPayload must contain at most 1024 characters"
  }
  if (validationError == null && smallIconResourceName != null && (
      smallIconResourceName.length > 100 || !UTSRegExp("^[a-z][a-z0-9_]*$", "").test(smallIconResourceName)
    )) {
    validationError = "smallIconResourceName must be a lowercase Android resource name"
  }
  if (validationError == null && (notificationId <= 0 || !numberEquals(io.dcloud.uts.Math.floor(notificationId), notificationId))) {
    validationError = "notificationId must be a positive integer"
  }
  if (validationError != null) {
    completeFailure(options.fail, options.complete, 9012002, validationError)
    return
  }

  val json = _uO(
    "channelId" to channelId,
    "channelName" to channelName,
    "channelDescription" to channelDescription,
    "title" to title,
    "content" to content,
    "notificationId" to notificationId,
    "smallIconResourceName" to smallIconResourceName,
    "showStopAction" to showStopAction,
    "stopActionText" to stopActionText,
    "clickPayload" to clickPayload,
    "wakeLockEnabled" to current.wakeLockEnabled,
    "wakeLockTimeoutMs" to current.wakeLockTimeoutMs,
    "wifiLockEnabled" to current.wifiLockEnabled,
    "wifiLockTimeoutMs" to current.wifiLockTimeoutMs,
    "processStateSummaryEnabled" to current.processStateSummaryEnabled
  )

  // A native throw is reported with code 9012004 as the fallback, unless the native state gives
  // its own error.
  try {
    val raw = KeepAliveNative.updateNotification(context, JSON.stringify(json))
    completeSuccess(options.success, options.complete, parseState(raw))
  } catch (e: Throwable) {
    dlog("update notification failed", e)
    completeNativeFailure(context, options.fail, options.complete, 9012004, "failed to update notification")
  }
}

/**
 * With null options no callback runs in any outcome; a failure is then visible only through dlog.
 */
fun stopKeepAlive(options: StopKeepAliveOptions? = null) {
  val context = getAppContextOrNull()
  if (context == null) {
    completeFailure(options?.fail, options?.complete, 9012003, "app context is unavailable")
    return
  }
  try {
    val raw = KeepAliveNative.stop(context)
    completeSuccess(options?.success, options?.complete, parseState(raw))
  } catch (e: Throwable) {
    dlog("stop failed", e)
    completeNativeFailure(context, options?.fail, options?.complete, 9012012, "failed to stop foreground service")
  }
}

/**
 * Never throws: a missing context or a native error both give the default state from
 * parseState("{}").
 */
val getKeepAliveState: () -> KeepAliveState = fun(): KeepAliveState {
  val context = getAppContextOrNull() ?: return parseState("{}")
  return try {
    parseState(KeepAliveNative.getState(context))
  } catch (e: Throwable) {
    dlog("get state failed", e)
    parseState("{}")
  }
}

/**
 * Never throws: it falls back to defaultConfig when the context or the native read fails.
 */
val getKeepAliveConfig: () -> KeepAliveConfig = fun(): KeepAliveConfig {
  val context = getAppContextOrNull() ?: return defaultConfig()
  return try {
    parseConfig(KeepAliveNative.getConfig(context))
  } catch (e: Throwable) {
    dlog("get config failed", e)
    defaultConfig()
  }
}

/**
 * Returns the parsed "{}" diagnostics, with no exit record, when the context is missing or the
 * native call throws.
 */
val getBackgroundDiagnostics: () -> KeepAliveBackgroundDiagnostics = fun(): KeepAliveBackgroundDiagnostics {
  val context = getAppContextOrNull() ?: return parseBackgroundDiagnostics("{}")
  return try {
    parseBackgroundDiagnostics(KeepAliveNative.getBackgroundDiagnostics(context))
  } catch (e: Throwable) {
    dlog("get background diagnostics failed", e)
    parseBackgroundDiagnostics("{}")
  }
}

/**
 * Returns the default readiness, not ready with no issues, on a missing context or a native throw.
 */
val getBackgroundReadiness: () -> KeepAliveBackgroundReadiness = fun(): KeepAliveBackgroundReadiness {
  val context = getAppContextOrNull() ?: return parseBackgroundReadiness("{}")
  return try {
    parseBackgroundReadiness(KeepAliveNative.getBackgroundReadiness(context))
  } catch (e: Throwable) {
    dlog("get background readiness failed", e)
    parseBackgroundReadiness("{}")
  }
}

fun getRecentKeepAliveEvents(limit: Number? = null): UTSArray<KeepAliveEvent> {
  val context = getAppContextOrNull() ?: return UTSArray<KeepAliveEvent>()
  // Floors the limit and clamps it to 1..50, with null meaning 50: 0 gives 1, 120 gives 50, 7.9
  // gives 7 and -3 gives 1.
  val normalizedLimit = io.dcloud.uts.Math.max(1, io.dcloud.uts.Math.min(50, io.dcloud.uts.Math.floor(limit ?: 50)))
  return try {
    parseEvents(KeepAliveNative.getRecentEvents(context, normalizedLimit.toInt()))
  } catch (e: Throwable) {
    dlog("get recent events failed", e)
    UTSArray<KeepAliveEvent>()
  }
}

/**
 * Without a context this silently does nothing, and a native error is only logged.
 */
val clearKeepAliveEvents: () -> Unit = fun() {
  val context = getAppContextOrNull() ?: return
  try {
    KeepAliveNative.clearEvents(context)
  } catch (e: Throwable) {
    dlog("clear events failed", e)
  }
}

/**
 * Null covers three cases that callers cannot tell apart: no context, a native error, or no valid
 * interaction stored.
 */
val getLastNotificationInteraction: () -> KeepAliveNotificationInteraction? = fun(): KeepAliveNotificationInteraction? {
  val context = getAppContextOrNull() ?: return null
  return try {
    parseNotificationInteraction(KeepAliveNative.getLastNotificationInteraction(context))
  } catch (e: Throwable) {
    dlog("get last notification interaction failed", e)
    null
  }
}

val clearLastNotificationInteraction: () -> Unit = fun() {
  val context = getAppContextOrNull() ?: return
  try {
    KeepAliveNative.clearLastNotificationInteraction(context)
  } catch (e: Throwable) {
    dlog("clear last notification interaction failed", e)
  }
}

/**
 * Checks for duplicates by reference equality. A duplicate is not added again, but the attach is
 * still tried, so an attach that earlier failed for lack of a context gets another chance.
 */
fun onKeepAliveStateChange(callback: (KeepAliveState) -> Unit) {
  var index = 0
  while (index < stateCallbacks.length) {
    if (stateCallbacks[index] == callback) {
      attachNativeListenerIfNeeded()
      return
    }
    index++
  }
  stateCallbacks.push(callback)
  attachNativeListenerIfNeeded()
}

/**
 * A null callback removes all listeners. Otherwise the list is scanned from the end so that splice
 * does not skip the next element, and every copy of the callback is removed. The native listener
 * is then detached if the list is empty.
 */
fun offKeepAliveStateChange(callback: ((KeepAliveState) -> Unit)? = null) {
  if (callback == null) {
    stateCallbacks = UTSArray<(KeepAliveState) -> Unit>()
  } else {
    var index = stateCallbacks.length - 1
    while (index >= 0) {
      if (stateCallbacks[index] == callback) {
        stateCallbacks.splice(index, 1)
      }
      index--
    }
  }
  detachNativeListenerIfUnused()
}

/**
 * Event-side counterpart of onKeepAliveStateChange, with the same reference dedup and retry of the
 * attach.
 */
fun onKeepAliveEvent(callback: (KeepAliveEvent) -> Unit) {
  var index = 0
  while (index < eventCallbacks.length) {
    if (eventCallbacks[index] == callback) {
      attachNativeEventListenerIfNeeded()
      return
    }
    index++
  }
  eventCallbacks.push(callback)
  attachNativeEventListenerIfNeeded()
}

/**
 * Event-side counterpart of offKeepAliveStateChange: null clears the list, and otherwise a
 * backward scan removes every match.
 */
fun offKeepAliveEvent(callback: ((KeepAliveEvent) -> Unit)? = null) {
  if (callback == null) {
    eventCallbacks = UTSArray<(KeepAliveEvent) -> Unit>()
  } else {
    var index = eventCallbacks.length - 1
    while (index >= 0) {
      if (eventCallbacks[index] == callback) {
        eventCallbacks.splice(index, 1)
      }
      index--
    }
  }
  detachNativeEventListenerIfUnused()
}

/**
 * On any failure this returns the "{}" default, with required false.
 */
val checkNotificationPermission: () -> NotificationPermissionResult = fun(): NotificationPermissionResult {
  val context = getAppContextOrNull() ?: return parseNotificationPermission("{}")
  return try {
    parseNotificationPermission(KeepAliveNative.getNotificationPermission(context))
  } catch (e: Throwable) {
    dlog("check notification permission failed", e)
    parseNotificationPermission("{}")
  }
}

/**
 * Checks run in this order: success at once if the permission is not required or is already
 * granted; failure 9012010 if it is undeclared; failure 9012009, with no message, if there is no
 * activity; otherwise the system dialog is shown. Since a failed check gives required false, this
 * then ends in success.
 */
val requestNotificationPermission: (options: RequestNotificationPermissionOptions) -> Unit = fun(options: RequestNotificationPermissionOptions) {
  val current = checkNotificationPermission()
  if (!current.required || current.status == "granted") {
    completeSuccess(options.success, options.complete, current)
    return
  }
  if (!current.declared) {
    completeFailure(options.fail, options.complete, 9012010, NOTIFICATION_PERMISSION + " is not declared")
    return
  }

  val activity = getUniActivityOrNull()
  if (activity == null) {
    completeFailure(options.fail, options.complete, 9012009)
    return
  }

  try {
    UTSAndroid.requestSystemPermission(
      activity,
      _uA(NOTIFICATION_PERMISSION),
      { _, _ ->
        KeepAliveNative.recordNotificationPermissionResult(activity, true, false)
        val refreshed = checkNotificationPermission()
        completeSuccess(options.success, options.complete, refreshed)
      },
      { doNotAskAgain, _ ->
        KeepAliveNative.recordNotificationPermissionResult(activity, false, doNotAskAgain)
        val refreshed = checkNotificationPermission()
        completeSuccess(
          options.success,
          options.complete,
          NotificationPermissionResult(
            status = "denied",
            required = refreshed.required,
            declared = refreshed.declared,
            notificationsEnabled = refreshed.notificationsEnabled,
            channelEnabled = refreshed.channelEnabled,
            doNotAskAgain = doNotAskAgain
          )
        )
      },
      true
    )
  } catch (e: Throwable) {
    dlog("request notification permission failed", e)
    // Only an exception while starting the request lands here; it reuses code 9012009.
    completeFailure(options.fail, options.complete, 9012009, "failed to request notification permission")
  }
}

/**
 * False covers both "not ignoring" and "could not find out", when there is no context or the
 * native call throws.
 */
val isIgnoringBatteryOptimizations: () -> Boolean = fun(): Boolean {
  val context = getAppContextOrNull() ?: return false
  return try {
    KeepAliveNative.isIgnoringBatteryOptimizations(context)
  } catch (_: Throwable) {
    false
  }
}

/**
 * Both system settings openers share code 9012007 for a missing context and for a native throw.
 * The destination string from the native call is passed through unchanged.
 */
fun openBatteryOptimizationSettings(options: OpenSystemSettingsOptions? = null) {
  val context = getAppContextOrNull()
  val failureCode = 9012007
  if (context == null) {
    completeFailure(options?.fail, options?.complete, failureCode, "app context is unavailable")
    return
  }
  try {
    val opened = KeepAliveNative.openBatteryOptimizationSettings(context)
    completeSuccess(
      options?.success,
      options?.complete,
      OpenSystemSettingsResult(target = "batteryOptimization", destination = opened)
    )
  } catch (e: Throwable) {
    dlog("open battery optimization settings failed", e)
    completeFailure(options?.fail, options?.complete, failureCode, "failed to open battery optimization settings")
  }
}

/**
 * Same flow as openBatteryOptimizationSettings, with target "notification".
 */
fun openNotificationSettings(options: OpenSystemSettingsOptions? = null) {
  val context = getAppContextOrNull()
  val failureCode = 9012007
  if (context == null) {
    completeFailure(options?.fail, options?.complete, failureCode, "app context is unavailable")
    return
  }
  try {
    val opened = KeepAliveNative.openNotificationSettings(context)
    completeSuccess(
      options?.success,
      options?.complete,
      OpenSystemSettingsResult(target = "notification", destination = opened)
    )
  } catch (e: Throwable) {
    dlog("open notification settings failed", e)
    completeFailure(options?.fail, options?.complete, failureCode, "failed to open notification settings")
  }
}

/**
 * Needs no context. On a native throw it returns the parsed "{}" defaults: family "generic",
 * support "standard" and target "battery".
 */
val getManufacturerBackgroundInfo: () -> ManufacturerBackgroundInfo = fun(): ManufacturerBackgroundInfo {
  return try {
    parseManufacturerBackgroundInfo(KeepAliveNative.getManufacturerBackgroundInfo())
  } catch (e: Throwable) {
    dlog("get manufacturer background info failed", e)
    parseManufacturerBackgroundInfo("{}")
  }
}

fun openManufacturerBackgroundSettings(options: OpenManufacturerBackgroundSettingsOptions? = null) {
  val context = getAppContextOrNull()
  val failureCode = 9012007
  if (context == null) {
    completeFailure(options?.fail, options?.complete, failureCode, "app context is unavailable")
    return
  }
  // A missing target means "recommended". The context check above runs first, so with no context
  // even an invalid target is reported as 9012007, not 9012002.
  val target = options?.target ?: "recommended"
  if (target != "recommended" && target != "autoStart" && target != "battery") {
    completeFailure(options?.fail, options?.complete, 9012002, "unsupported manufacturer settings target")
    return
  }
  try {
    val raw = KeepAliveNative.openManufacturerBackgroundSettings(context, target)
    completeSuccess(
      options?.success,
      options?.complete,
      parseOpenManufacturerBackgroundSettingsResult(raw)
    )
  } catch (e: Throwable) {
    dlog("open manufacturer background settings failed", e)
    completeFailure(options?.fail, options?.complete, failureCode, "failed to open manufacturer background settings")
  }
}

/**
 * Same context and error handling as the other openers; the result fields come from
 * parseOpenManufacturerBackgroundHelpResult.
 */
fun openManufacturerBackgroundHelp(options: OpenManufacturerBackgroundHelpOptions? = null) {
  val context = getAppContextOrNull()
  val failureCode = 9012007
  if (context == null) {
    completeFailure(options?.fail, options?.complete, failureCode, "app context is unavailable")
    return
  }
  try {
    val raw = KeepAliveNative.openManufacturerBackgroundHelp(context)
    completeSuccess(
      options?.success,
      options?.complete,
      parseOpenManufacturerBackgroundHelpResult(raw)
    )
  } catch (e: Throwable) {
    dlog("open manufacturer background help failed", e)
    completeFailure(options?.fail, options?.complete, failureCode, "failed to open manufacturer background help")
  }
}

val setLogEnabled: (enabled: Boolean) -> Unit = fun(enabled: Boolean) {
  // The local flag is set first, so dlog follows the new setting even if the native call throws.
  localLogEnabled = enabled
  try {
    KeepAliveNative.setLogEnabled(enabled)
  } catch (_: Throwable) {
  }
}

/**
 * Prefers the native value and uses the local flag only when the native call throws, so the two
 * can differ after a failed setLogEnabled.
 */
val isLogEnabled: () -> Boolean = fun(): Boolean {
  return try {
    KeepAliveNative.isLogEnabled()
  } catch (_: Throwable) {
    localLogEnabled
  }
}

/**
 * Adapts the JSON-object options into the typed options by position, so the argument order must
 * match the StartKeepAliveOptions constructor. Each script callback is wrapped so that a missing
 * one is skipped through ?.invoke.
 */
fun startKeepAliveByJs(options: StartKeepAliveOptionsJSONObject) {
  startKeepAlive(StartKeepAliveOptions(
    options.notification,
    options.wakeLockEnabled,
    options.wakeLockTimeoutMs,
    options.wifiLockEnabled,
    options.wifiLockTimeoutMs,
    options.processStateSummaryEnabled,
    { state: KeepAliveState -> options.success?.invoke(state) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ))
}

/**
 * A null options object is passed on as null, so stopKeepAlive runs without any callback.
 */
fun stopKeepAliveByJs(options: StopKeepAliveOptionsJSONObject? = null) {
  stopKeepAlive(if (options != null) StopKeepAliveOptions(
    { state: KeepAliveState -> options.success?.invoke(state) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ) else null)
}

/**
 * Same positional wrapping for the update options, including clearClickPayload.
 */
fun updateKeepAliveNotificationByJs(options: UpdateKeepAliveNotificationOptionsJSONObject) {
  updateKeepAliveNotification(UpdateKeepAliveNotificationOptions(
    options.notification,
    options.clearClickPayload,
    { state: KeepAliveState -> options.success?.invoke(state) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ))
}

/**
 * These ByJs getters pass straight through and inherit the defaults their targets return on
 * failure.
 */
fun getKeepAliveStateByJs(): KeepAliveState {
  return getKeepAliveState()
}

fun getKeepAliveConfigByJs(): KeepAliveConfig {
  return getKeepAliveConfig()
}

fun getBackgroundDiagnosticsByJs(): KeepAliveBackgroundDiagnostics {
  return getBackgroundDiagnostics()
}

fun getBackgroundReadinessByJs(): KeepAliveBackgroundReadiness {
  return getBackgroundReadiness()
}

fun getRecentKeepAliveEventsByJs(limit: Number? = null): UTSArray<KeepAliveEvent> {
  return getRecentKeepAliveEvents(limit)
}

fun clearKeepAliveEventsByJs() {
  clearKeepAliveEvents()
}

fun getLastNotificationInteractionByJs(): KeepAliveNotificationInteraction? {
  return getLastNotificationInteraction()
}

fun clearLastNotificationInteractionByJs() {
  clearLastNotificationInteraction()
}

fun onKeepAliveStateChangeByJs(callback: UTSCallback) {
  // The wrapper is cached on the callback so a later off call passes the same function instance.
  val fnJS: Any?
  if (callback.fnJS != null) {
    fnJS = callback.fnJS
  } else {
    callback.fnJS = fun(res: KeepAliveState) { callback.invoke(res) }
    fnJS = callback.fnJS
  }
  onKeepAliveStateChange(fnJS as (KeepAliveState) -> Unit)
}

/**
 * The same caching as on the on side: an off call with a callback that was never registered
 * creates and caches a wrapper that matches nothing, so nothing is removed. A null callback clears
 * every state listener.
 */
fun offKeepAliveStateChangeByJs(callback: UTSCallback? = null) {
  val function: ((KeepAliveState) -> Unit)?
  if (callback == null) {
    function = null
  } else {
    val fnJS: Any?
    if (callback.fnJS != null) {
      fnJS = callback.fnJS
    } else {
      callback.fnJS = fun(res: KeepAliveState) { callback.invoke(res) }
      fnJS = callback.fnJS
    }
    function = fnJS as (KeepAliveState) -> Unit
  }
  offKeepAliveStateChange(function)
}

/**
 * Event-side twin of onKeepAliveStateChangeByJs; the cached instance is what lets
 * offKeepAliveEventByJs find it by reference.
 */
fun onKeepAliveEventByJs(callback: UTSCallback) {
  // The wrapper is cached on the callback so a later off call passes the same function instance.
  val fnJS: Any?
  if (callback.fnJS != null) {
    fnJS = callback.fnJS
  } else {
    callback.fnJS = fun(res: KeepAliveEvent) { callback.invoke(res) }
    fnJS = callback.fnJS
  }
  onKeepAliveEvent(fnJS as (KeepAliveEvent) -> Unit)
}

/**
 * An unregistered callback gets a fresh cached wrapper that matches nothing; null clears all event
 * listeners.
 */
fun offKeepAliveEventByJs(callback: UTSCallback? = null) {
  val function: ((KeepAliveEvent) -> Unit)?
  if (callback == null) {
    function = null
  } else {
    val fnJS: Any?
    if (callback.fnJS != null) {
      fnJS = callback.fnJS
    } else {
      callback.fnJS = fun(res: KeepAliveEvent) { callback.invoke(res) }
      fnJS = callback.fnJS
    }
    function = fnJS as (KeepAliveEvent) -> Unit
  }
  offKeepAliveEvent(function)
}

fun checkNotificationPermissionByJs(): NotificationPermissionResult {
  return checkNotificationPermission()
}

/**
 * Wraps the script callbacks by position; a denial arrives through success, as
 * requestNotificationPermission defines it.
 */
fun requestNotificationPermissionByJs(options: RequestNotificationPermissionOptionsJSONObject) {
  requestNotificationPermission(RequestNotificationPermissionOptions(
    { result: NotificationPermissionResult -> options.success?.invoke(result) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ))
}

fun isIgnoringBatteryOptimizationsByJs(): Boolean {
  return isIgnoringBatteryOptimizations()
}

/**
 * A null options object stays null, so the opener runs without callbacks.
 */
fun openBatteryOptimizationSettingsByJs(options: OpenSystemSettingsOptionsJSONObject? = null) {
  openBatteryOptimizationSettings(if (options != null) OpenSystemSettingsOptions(
    { result: OpenSystemSettingsResult -> options.success?.invoke(result) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ) else null)
}

fun openNotificationSettingsByJs(options: OpenSystemSettingsOptionsJSONObject? = null) {
  openNotificationSettings(if (options != null) OpenSystemSettingsOptions(
    { result: OpenSystemSettingsResult -> options.success?.invoke(result) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ) else null)
}

fun getManufacturerBackgroundInfoByJs(): ManufacturerBackgroundInfo {
  return getManufacturerBackgroundInfo()
}

/**
 * The target is passed on unchecked; openManufacturerBackgroundSettings rejects values other than
 * its three literals.
 */
fun openManufacturerBackgroundSettingsByJs(options: OpenManufacturerBackgroundSettingsOptionsJSONObject? = null) {
  openManufacturerBackgroundSettings(if (options != null) OpenManufacturerBackgroundSettingsOptions(
    options.target,
    { result: OpenManufacturerBackgroundSettingsResult -> options.success?.invoke(result) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ) else null)
}

fun openManufacturerBackgroundHelpByJs(options: OpenManufacturerBackgroundHelpOptionsJSONObject? = null) {
  openManufacturerBackgroundHelp(if (options != null) OpenManufacturerBackgroundHelpOptions(
    { result: OpenManufacturerBackgroundHelpResult -> options.success?.invoke(result) },
    { fail: KeepAliveFail -> options.fail?.invoke(fail) },
    { res: Any -> options.complete?.invoke(res) }
  ) else null)
}

/**
 * Updates the local flag and the native flag through setLogEnabled.
 */
fun setLogEnabledByJs(enabled: Boolean) {
  setLogEnabled(enabled)
}

/**
 * Returns the native flag, or the local one when the native call throws.
 */
fun isLogEnabledByJs(): Boolean {
  return isLogEnabled()
}
