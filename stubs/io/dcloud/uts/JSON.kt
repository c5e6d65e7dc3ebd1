// Stand-in for the uni-app x runtime (no registry serves it): JS's JSON object, handing the text
// work on to Android's org.json.
package io.dcloud.uts

import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
  /**
   * Objects come back as UTSJSONObject, arrays as UTSArray and numbers as Number; malformed text
   * throws.
   */
  fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

  fun stringify(value: Any?): String = when (val json = toJson(value)) {
    is JSONObject, is JSONArray -> json.toString()
    is String -> JSONObject.quote(json)
    is Number -> JSONObject.numberToString(json)
    else -> json.toString()
  }

  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> UTSJSONObject(value.keys().asSequence().associateWith { key -> fromJson(value.get(key)) })
    is JSONArray -> UTSArray((0 until value.length()).map { index -> fromJson(value.get(index)) })
    JSONObject.NULL -> null
    else -> value
  }

  private fun toJson(value: Any?): Any = when (value) {
    // Functions and callbacks are written as null even when they are object members, where JS's
    // JSON.stringify leaves such members out.
    null, is Function<*>, is UTSCallback -> JSONObject.NULL
    is String, is Boolean, is Number -> value
    is UTSJSONObject -> toJson(value.entries)
    is kotlin.collections.Map<*, *> -> JSONObject().apply {
      value.forEach { (key, item) -> put(key.toString(), toJson(item)) }
    }
    is Iterable<*> -> JSONArray(value.map { item -> toJson(item) })
    is Array<*> -> JSONArray(value.map { item -> toJson(item) })
    is UTSObject -> JSONObject().apply {
      var type: Class<*> = value.javaClass
      while (type != UTSObject::class.java) {
        for (field in type.declaredFields) {
          if (Modifier.isStatic(field.modifiers) || field.isSynthetic || has(field.name)) continue
          field.isAccessible = true
          put(field.name, toJson(field.get(value)))
        }
        type = type.superclass
      }
    }
    else -> value.toString()
  }
}
