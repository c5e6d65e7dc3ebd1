/*
 * Holds one keep-alive event and serializes it to a JSONObject, writing absent optional fields as
 * JSONObject.NULL.
 */
package uts.sdk.modules.hansKeepalive

import org.json.JSONObject

internal data class KeepAliveNativeEvent(
  val id: String,
  val type: String,
  val timestamp: Long,
  val detail: String?,
  val errorCode: Int?,
  val payload: String? = null,
  ) {

  fun toJson(includePayload: Boolean): JSONObject {
    return JSONObject().apply {
      put("id", id)
      put("type", type)
      put("timestamp", timestamp)
      put("detail", detail ?: JSONObject.NULL)
      put("errorCode", errorCode ?: JSONObject.NULL)
      // The payload is written only when includePayload is true and a payload exists; otherwise
      // the key is kept with a null value.
      put("payload", if (includePayload && payload != null) payload else JSONObject.NULL)
    }
  }
}
