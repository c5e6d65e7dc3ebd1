/*
 * Keeps keep-alive state in one private SharedPreferences file: a JSON config, a desired-running
 * flag and the result of the notification permission request. Start-request writes use commit()
 * and turn a failed write into an IllegalStateException, so the caller learns of it at once.
 * snapshotStartRequest and restoreStartRequest work as a pair: the first captures the stored
 * config and flag, and the second writes those same values back. Reads fall back instead of
 * throwing: loadConfig gives defaults for a missing or unreadable config, while
 * loadConfigForRestore gives null.
 */
package uts.sdk.modules.hansKeepalive

import android.content.Context
import android.content.SharedPreferences

internal object KeepAliveStore {
  private const val PREFS_NAME = "hans_android_keepalive"
  private const val KEY_CONFIG = "config"
  private const val KEY_DESIRED_RUNNING = "desired_running"

  /**
   * configJson is null when no config was ever stored, so a restore can bring back that absence
   * and not only a value.
   */
  data class StartRequestSnapshot(
    val configJson: String?,
    val desiredRunning: Boolean
  )

  /**
   * The config and the true flag go through one editor and one commit, so the two are stored
   * together.
   */
  fun saveStartRequest(context: Context, config: KeepAliveNativeConfig) {
    val persisted = prefs(context)
      .edit()
      .putString(KEY_CONFIG, config.toJson())
      .putBoolean(KEY_DESIRED_RUNNING, true)
      .commit()
    if (!persisted) {
      throw IllegalStateException("failed to persist keep alive start request")
    }
  }

  /**
   * Unlike saveStartRequest, this leaves the desired-running flag as it was.
   */
  fun saveConfig(context: Context, config: KeepAliveNativeConfig) {
    val persisted = prefs(context)
      .edit()
      .putString(KEY_CONFIG, config.toJson())
      .commit()
    if (!persisted) {
      throw IllegalStateException("failed to persist keep alive configuration")
    }
  }

  fun snapshotStartRequest(context: Context): StartRequestSnapshot {
    val preferences = prefs(context)
    return StartRequestSnapshot(preferences.getString(KEY_CONFIG, null), preferences.getBoolean(KEY_DESIRED_RUNNING, false))
  }

  fun restoreStartRequest(context: Context, snapshot: StartRequestSnapshot) {
    val editor = prefs(context)
      .edit()
      .putBoolean(KEY_DESIRED_RUNNING, snapshot.desiredRunning)
    // A null snapshot config means nothing was stored, so the key is removed; writing something
    // here would let loadConfigForRestore return a config that did not exist before.
    if (snapshot.configJson == null) {
      editor.remove(KEY_CONFIG)
    } else {
      editor.putString(KEY_CONFIG, snapshot.configJson)
    }
    if (!editor.commit()) {
      throw IllegalStateException("failed to restore previous keep alive start request")
    }
  }

  /**
   * Only the flag is set to false; the stored config stays, so loadConfig and configJson still
   * return it.
   */
  fun clearStartRequest(context: Context) {
    val persisted = prefs(context)
      .edit()
      .putBoolean(KEY_DESIRED_RUNNING, false)
      .commit()
    if (!persisted) {
      throw IllegalStateException("failed to clear keep alive start request")
    }
  }

  /**
   * Any Throwable from clearStartRequest is swallowed, so a caller gets no signal that the flag
   * may still read true.
   */
  fun clearStartRequestSafely(context: Context) {
    try {
      clearStartRequest(context)
    } catch (_: Throwable) {
      // Best-effort: persistence failures are ignored here.
    }
  }

  fun isDesiredRunning(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_DESIRED_RUNNING, false)
  }

  fun loadConfig(context: Context): KeepAliveNativeConfig {
    // When nothing is stored, null is passed on to fromJson; anything fromJson throws is replaced
    // by defaults().
    val configJson = prefs(context).getString(KEY_CONFIG, null)
    return try {
      KeepAliveNativeConfig.fromJson(configJson)
    } catch (_: Throwable) {
      KeepAliveNativeConfig.defaults()
    }
  }

  /**
   * Unlike loadConfig, a missing or unparsable config gives null, so a caller can tell "nothing to
   * restore" apart from defaults.
   */
  fun loadConfigForRestore(context: Context): KeepAliveNativeConfig? {
    val configJson = prefs(context).getString(KEY_CONFIG, null) ?: return null
    return try {
      KeepAliveNativeConfig.fromJson(configJson)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Goes through loadConfig, so a missing or broken stored config comes back as the serialised
   * defaults.
   */
  fun configJson(context: Context): String {
    return loadConfig(context).toJson()
  }

  private const val KEY_NOTIFICATION_PERMISSION_REQUESTED =
    "notification_permission_requested"
  private const val KEY_NOTIFICATION_PERMISSION_DO_NOT_ASK_AGAIN =
    "notification_permission_do_not_ask_again"

  /**
   * The requested flag is always set. A grant removes the do-not-ask-again key, so it later reads
   * as null, and a denial stores doNotAskAgain. apply() writes asynchronously, so unlike the
   * start-request methods a failed write is not reported.
   */
  fun recordNotificationPermissionResult(
    context: Context,
    granted: Boolean,
    doNotAskAgain: Boolean
  ) {
    val editor = prefs(context)
      .edit()
      .putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true)
    if (granted) {
      editor.remove(KEY_NOTIFICATION_PERMISSION_DO_NOT_ASK_AGAIN)
    } else {
      editor.putBoolean(KEY_NOTIFICATION_PERMISSION_DO_NOT_ASK_AGAIN, doNotAskAgain)
    }
    editor.apply()
  }

  fun wasNotificationPermissionRequested(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false)
  }

  /**
   * Three states: null when no result was recorded or the last result was a grant, otherwise the
   * stored true or false.
   */
  fun notificationPermissionDoNotAskAgain(context: Context): Boolean? {
    val preferences = prefs(context)
    if (!preferences.contains(KEY_NOTIFICATION_PERMISSION_DO_NOT_ASK_AGAIN)) {
      return null
    }
    return preferences.getBoolean(KEY_NOTIFICATION_PERMISSION_DO_NOT_ASK_AGAIN, false)
  }

  private fun prefs(context: Context): SharedPreferences {
    // Going through applicationContext means every caller opens the same file, whatever Context it
    // passes.
    return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }
}
