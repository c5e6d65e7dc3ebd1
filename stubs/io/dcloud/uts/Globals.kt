// Stand-in for the uni-app x runtime (no registry serves it): the JS globals that the modules use:
// Math, Map, Date, RegExp and console.
package io.dcloud.uts

import android.util.Log

object Math {
  fun floor(value: Number): Number =
    if (value is Double || value is Float) kotlin.math.floor(value.toDouble()) else value

  fun max(first: Number, second: Number): Number = if (first < second) second else first

  fun min(first: Number, second: Number): Number = if (second < first) second else first
}

/**
 * A JS Map built from [key, value] pairs; number keys compare by value, so 1 and 1.0 are one key.
 */
class Map<K, V>(entries: Iterable<Iterable<Any?>>) {
  private val values = HashMap<Any?, V>()

  init {
    @Suppress("UNCHECKED_CAST")
    entries.forEach { entry -> values[keyOf(entry.first())] = entry.elementAtOrNull(1) as V }
  }

  operator fun get(key: K): V? = values[keyOf(key)]

  private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key
}

class Date {
  private val time = System.currentTimeMillis()

  fun getTime(): Number = time
}

class UTSRegExp(pattern: String, flags: String) {
  /**
   * Other flags are silently dropped, whereas JavaScript throws SyntaxError for unknown flags and
   * makes test() advance lastIndex under g or y.
   */
  private val regex = Regex(pattern, flags.mapNotNull { flag ->
    when (flag) {
      'i' -> RegexOption.IGNORE_CASE
      'm' -> RegexOption.MULTILINE
      's' -> RegexOption.DOT_MATCHES_ALL
      else -> null
    }
  }.toSet())

  fun test(text: String): Boolean = regex.containsMatchIn(text)
}

object console {
  fun log(vararg args: Any?) {
    Log.d("console", args.joinToString(" ") { arg -> if (arg is String) arg else JSON.stringify(arg) })
  }
}
