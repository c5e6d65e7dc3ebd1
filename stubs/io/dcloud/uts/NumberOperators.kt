// Stand-in for the uni-app x runtime (no registry serves it): JS number arithmetic on Kotlin's
// Number, by numeric value across Int, Long and Double.
package io.dcloud.uts

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int =
  if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.minus(other: Number): Number =
  if (isWhole() && other.isWhole()) toLong() - other.toLong() else toDouble() - other.toDouble()

operator fun Number.dec(): Number = this - 1

fun numberEquals(left: Number, right: Number): Boolean =
  if (left.isWhole() && right.isWhole()) left.toLong() == right.toLong() else left.toDouble() == right.toDouble()

/**
 * JS's toString: a number in the given radix, whole ones without ".0"; anything else its text.
 */
fun Any?.toString(radix: Int): String {
  if (this !is Number) return this.toString()
  val value = toDouble()
  // A fraction ignores the radix and gives Kotlin's decimal text, so 2.5 in radix 2 gives "2.5"
  // where JS gives "10.1".
  return if (isWhole() || value % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else value.toString()
}
