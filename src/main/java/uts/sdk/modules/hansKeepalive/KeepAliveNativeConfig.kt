/*
 * Holds the settings for a keep-alive notification and its optional wake and Wi-Fi locks, and
 * converts them to and from a JSON string. toJson writes every field together with the current
 * schemaVersion. fromJson parses a string, substitutes the shared default constants for missing
 * keys, and checks each value through the private require helpers, throwing
 * IllegalArgumentException on the first value it rejects.
 */
package uts.sdk.modules.hansKeepalive

import org.json.JSONObject

internal data class KeepAliveNativeConfig(
  val channelId: String,
  val channelName: String,
  val channelDescription: String,
  val title: String,
  val content: String,
  val notificationId: Int,
  val smallIconResourceName: String?,
  val showStopAction: Boolean,
  val stopActionText: String,
  val clickPayload: String?,
  val wakeLockEnabled: Boolean,
  val wakeLockTimeoutMs: Long?,
  val wifiLockEnabled: Boolean,
  val wifiLockTimeoutMs: Long?,
  val processStateSummaryEnabled: Boolean,
  ) {

  /**
   * Null optional fields are written as JSONObject.NULL so every key is present; fromJson's isNull
   * and has checks turn them back into null, so this output parses again as the current schema.
   */
  fun toJson(): String {
    return JSONObject().apply {
      put("schemaVersion", SCHEMA_VERSION)
      put("channelId", channelId)
      put("channelName", channelName)
      put("channelDescription", channelDescription)
      put("title", title)
      put("content", content)
      put("notificationId", notificationId)
      put("smallIconResourceName", smallIconResourceName ?: JSONObject.NULL)
      put("showStopAction", showStopAction)
      put("stopActionText", stopActionText)
      put("clickPayload", clickPayload ?: JSONObject.NULL)
      put("wakeLockEnabled", wakeLockEnabled)
      put("wakeLockTimeoutMs", wakeLockTimeoutMs ?: JSONObject.NULL)
      put("wifiLockEnabled", wifiLockEnabled)
      put("wifiLockTimeoutMs", wifiLockTimeoutMs ?: JSONObject.NULL)
      put("processStateSummaryEnabled", processStateSummaryEnabled)
    }.toString()
  }

  companion object {
    /**
     * fromJson accepts any schemaVersion from 1 up to this value.
     */
    const val SCHEMA_VERSION = 4

    /**
     * Uses the same constants fromJson falls back to for missing keys, so blank input and an empty
     * JSON object "{}" produce equal configs.
     */
    fun defaults(): KeepAliveNativeConfig {
      return KeepAliveNativeConfig(
        channelId = DEFAULT_CHANNEL_ID,
        channelName = DEFAULT_CHANNEL_NAME,
        channelDescription = DEFAULT_CHANNEL_DESCRIPTION,
        title = DEFAULT_TITLE,
        content = DEFAULT_CONTENT,
        notificationId = DEFAULT_NOTIFICATION_ID,
        smallIconResourceName = null,
        showStopAction = true,
        stopActionText = DEFAULT_STOP_ACTION_TEXT,
        clickPayload = null,
        wakeLockEnabled = false,
        wakeLockTimeoutMs = null,
        wifiLockEnabled = false,
        wifiLockTimeoutMs = null,
        processStateSummaryEnabled = false,
      )
    }

    fun fromJson(raw: String?): KeepAliveNativeConfig {
      // Null, empty or whitespace-only input returns defaults() without parsing; anything else
      // must be a JSON object, or the JSONObject constructor throws JSONException.
      if (raw.isNullOrBlank()) {
        return defaults()
      }
      val json = JSONObject(raw)
      // A missing schemaVersion counts as 1, so inputs without the key are accepted; a value of 5
      // or 0 fails the check below with IllegalArgumentException.
      val schemaVersion = json.optInt("schemaVersion", 1)
      require(schemaVersion in 1..SCHEMA_VERSION) { "unsupported keep alive configuration schema: $schemaVersion" }
      // Fields are checked one after another, and the first failing check aborts the whole parse;
      // no single field falls back to its default once its key is present.
      return KeepAliveNativeConfig(
        channelId = requireChannelId(json.optString("channelId", DEFAULT_CHANNEL_ID)),
        channelName = requireText(
          json.optString("channelName", DEFAULT_CHANNEL_NAME),
          "channelName",
          maxLength = 100,
        ),
        channelDescription = requireText(
          json.optString("channelDescription", DEFAULT_CHANNEL_DESCRIPTION),
          "channelDescription",
          maxLength = 300,
        ),
        title = requireText(json.optString("title", DEFAULT_TITLE), "title", maxLength = 120),
        content = requireText(json.optString("content", DEFAULT_CONTENT), "content", maxLength = 240),
        notificationId = requireNotificationId(json.optInt("notificationId", DEFAULT_NOTIFICATION_ID)),
        smallIconResourceName = if (json.isNull("smallIconResourceName")) null else requireResourceName(json.optString("smallIconResourceName")),
        showStopAction = json.optBoolean("showStopAction", true),
        stopActionText = requireText(
          json.optString("stopActionText", DEFAULT_STOP_ACTION_TEXT),
          "stopActionText",
          maxLength = 40,
        ),
        clickPayload = requireOptionalText(json, "clickPayload", maxLength = 1024),
        wakeLockEnabled = json.optBoolean("wakeLockEnabled", false),
        wakeLockTimeoutMs = requireLockTimeout(json, "wakeLockTimeoutMs"),
        wifiLockEnabled = json.optBoolean("wifiLockEnabled", false),
        wifiLockTimeoutMs = requireLockTimeout(json, "wifiLockTimeoutMs"),
        processStateSummaryEnabled = json.optBoolean("processStateSummaryEnabled", false),
      )
    }

    /**
     * Trims, then requires 1 to 100 characters made of letters, digits, '.', '_' and '-';
     * isLetterOrDigit also admits non-ASCII letters. For example " my.channel-1 " becomes
     * "my.channel-1", while "a b" is rejected.
     */
    private fun requireChannelId(value: String): String {
      val channelId = value.trim()
      require(channelId.isNotEmpty() && channelId.length <= 100) { "channelId must contain 1 to 100 characters" }
      require(channelId.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }) {
        "channelId may only contain letters, digits, dot, underscore, and hyphen"
      }
      return channelId
    }

    /**
     * Returns the trimmed text, so "  Hi  " becomes "Hi"; a whitespace-only value trims to empty
     * and is rejected, as is anything still longer than maxLength after trimming.
     */
    private fun requireText(value: String, name: String, maxLength: Int): String {
      val text = value.trim()
      require(text.isNotEmpty() && text.length <= maxLength) { "$name must contain 1 to $maxLength characters" }
      return text
    }

    /**
     * An absent or null key gives null; otherwise the string is kept untrimmed and may be empty,
     * with only its length capped.
     */
    private fun requireOptionalText(json: JSONObject, name: String, maxLength: Int): String? {
      if (!json.has(name) || json.isNull(name)) {
        return null
      }
      val nativeValue = json.getString(name)
      require(nativeValue.length <= maxLength) { "$name must contain at most $maxLength characters" }
      return nativeValue
    }

    /**
     * Zero and negative ids are rejected; positive ones pass unchanged.
     */
    private fun requireNotificationId(value: Int): Int {
      require(value > 0) { "notificationId must be greater than zero" }
      return value
    }

    /**
     * A blank value maps to null rather than failing. Non-blank names must start with a lowercase
     * letter, followed only by lowercase letters, digits or underscores, with at most 100
     * characters: "ic_stat_1" passes, while "Icon" and "1icon" fail.
     */
    private fun requireResourceName(value: String): String? {
      val resourceName = value.trim()
      if (resourceName.isEmpty()) {
        return null
      }
      require(resourceName.length <= 100 && resourceName.matches(Regex("^[a-z][a-z0-9_]*$"))) {
        "smallIconResourceName must be a lowercase Android resource name"
      }
      return resourceName
    }

    /**
     * An absent or null key means no timeout; a present value is read with getLong and passed with
     * its key name to KeepAliveLockTimeoutPolicy.validate, whose result is returned.
     */
    private fun requireLockTimeout(json: JSONObject, name: String): Long? {
      if (!json.has(name) || json.isNull(name)) return null
      return KeepAliveLockTimeoutPolicy.validate(json.getLong(name), name)
    }

    /**
     * Shared by defaults() and the fromJson fallbacks.
     */
    const val DEFAULT_CHANNEL_ID = "hans_android_keepalive"
    const val DEFAULT_CHANNEL_NAME = "Background tasks"
    const val DEFAULT_CHANNEL_DESCRIPTION = "User-initiated background task with a visible ongoing notification"
    const val DEFAULT_TITLE = "后台任务运行中"
    const val DEFAULT_CONTENT = "点击返回应用"
    const val DEFAULT_STOP_ACTION_TEXT = "停止"
    const val DEFAULT_NOTIFICATION_ID = 24120
  }
}
