/*
 * Keeps a capped, newest-first history of keep-alive events as one JSON array string in private
 * SharedPreferences, plus a separate single marker for the last notification click. append reads
 * the stored array, puts the new event in front and writes it back, while eventsJson returns a
 * leading slice of it. recordNotificationInteraction writes the marker before appending a matching
 * event. The event methods and recordNotificationInteraction are synchronized on this object, so
 * their read-modify-write steps do not interleave, but the marker reader and clearer are not
 * synchronized. Every write uses commit and throws IllegalStateException when it returns false.
 */
package uts.sdk.modules.hansKeepalive

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal object KeepAliveEventStore {
  private const val PREFS_NAME = "hans_android_keepalive_events"
  private const val KEY_EVENTS = "events"
  private const val KEY_LAST_NOTIFICATION_INTERACTION = "last_notification_interaction"

  @Synchronized
  fun append(
    context: Context,
    type: String,
    detail: String? = null,
    errorCode: Int? = null,
    payload: String? = null,
    id: String = UUID.randomUUID().toString(),
    timestamp: Long = System.currentTimeMillis(),
  ): KeepAliveNativeEvent {
    // detail is cut to 240 characters; the returned event keeps the payload, but the stored copy
    // is serialized with includePayload = false.
    val event = KeepAliveNativeEvent(
      id = id,
      type = type,
      timestamp = timestamp,
      detail = detail?.take(240),
      errorCode = errorCode,
      payload = payload,
    )
    val current = loadEvents(context)
    // Newest event first, followed by the stored history up to 50 entries.
    val next = JSONArray()
    next.put(event.toJson(includePayload = false))
    var index = 0
    // The new event already fills one slot, so when the history is full the last, oldest stored
    // entry is dropped on each append.
    while (index < current.length() && next.length() < KeepAliveEventHistoryPolicy.MAX_EVENTS) {
      next.put(current.optJSONObject(index))
      index += 1
    }
    check(prefs(context).edit().putString(KEY_EVENTS, next.toString()).commit()) {
      "failed to persist keep alive event history"
    }
    return event
  }

  @Synchronized
  fun eventsJson(context: Context, limit: Int): String {
    val source = loadEvents(context)
    val events = JSONArray()
    // Entries are newest first, so taking the first min(stored count, normalized limit) returns
    // the most recent ones.
    val capacity = min(source.length(), KeepAliveEventHistoryPolicy.normalizeLimit(limit))
    var index = 0
    while (index < capacity) {
      events.put(source.optJSONObject(index))
      index += 1
    }
    return events.toString()
  }

  @Synchronized
  fun clearEvents(context: Context) {
    check(prefs(context).edit().remove(KEY_EVENTS).commit()) {
      "failed to clear keep alive event history"
    }
  }

  @Synchronized
  fun recordNotificationInteraction(context: Context, payload: String?): KeepAliveNativeEvent {
    val id = UUID.randomUUID().toString()
    val timestamp = System.currentTimeMillis()
    val marker = JSONObject()
      .put("id", id)
      .put("payload", payload ?: JSONObject.NULL)
      .put("clickedAt", timestamp)
    check(prefs(context).edit().putString(KEY_LAST_NOTIFICATION_INTERACTION, marker.toString()).commit()) {
      "failed to persist notification interaction"
    }
    // Passing the marker's id and timestamp lets the stored marker be matched to its history
    // entry.
    return append(context, type = "notificationClicked", payload = payload, id = id, timestamp = timestamp)
  }

  fun lastNotificationInteractionJson(context: Context): String? {
    return prefs(context).getString(KEY_LAST_NOTIFICATION_INTERACTION, null)
  }

  fun clearLastNotificationInteraction(context: Context) {
    check(prefs(context).edit().remove(KEY_LAST_NOTIFICATION_INTERACTION).commit()) {
      "failed to clear notification interaction"
    }
  }

  private fun loadEvents(context: Context): JSONArray {
    // A missing or unparseable value yields an empty array, so the next append replaces the
    // corrupt value instead of failing.
    val raw = prefs(context).getString(KEY_EVENTS, null) ?: return JSONArray()
    return try {
      JSONArray(raw)
    } catch (_: Throwable) {
      JSONArray()
    }
  }

  private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(
    PREFS_NAME,
    Context.MODE_PRIVATE
  )
}
