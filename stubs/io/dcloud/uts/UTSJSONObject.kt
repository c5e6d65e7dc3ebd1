// Stand-in for the uni-app x runtime (no registry serves it): a JS object with string keys. It is
// built empty, from a Map, or from what JSON.parse returns; its *OptionsJSONObject subclasses carry
// Kotlin properties that the host sets.
package io.dcloud.uts

open class UTSJSONObject(value: Any? = null) {
  internal val entries = LinkedHashMap<String, Any?>()

  init {
    val source = if (value is UTSJSONObject) value.entries else value as? kotlin.collections.Map<*, *>
    source?.forEach { (key, item) -> entries[key.toString()] = item }
  }

  fun getAny(key: String): Any? = entries[key]

  fun getNumber(key: String, defaultValue: Number): Number = entries[key] as? Number ?: defaultValue

  fun getArray(key: String): UTSArray<Any?>? {
    val list = entries[key] as? List<*> ?: return null
    return UTSArray(list.map { item -> if (item is kotlin.collections.Map<*, *>) UTSJSONObject(item) else item })
  }

  override fun toString(): String = JSON.stringify(this)
}
