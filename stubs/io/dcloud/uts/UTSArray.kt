// Stand-in for the uni-app x runtime (no registry serves it): a JS array, indexed by Int or Number.
package io.dcloud.uts

open class UTSArray<T>(items: Collection<T> = emptyList()) : ArrayList<T>(items) {
  val length: Number
    get() = size

  operator fun get(index: Number): T = get(index.toInt())

  fun push(vararg items: T): Number {
    addAll(items)
    return size
  }

  fun slice(): UTSArray<T> = UTSArray(this)

  fun splice(start: Number, deleteCount: Number): UTSArray<T> {
    // A negative start becomes 0 here, while JS's splice counts it back from the array's end.
    val from = start.toInt().coerceIn(0, size)
    val range = subList(from, (from + deleteCount.toInt().coerceAtLeast(0)).coerceAtMost(size))
    val removed = UTSArray<T>(range)
    range.clear()
    return removed
  }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(entries.toMap())
