/*
 * Sorts a device into a ManufacturerFamily from its manufacturer and brand strings. Null inputs
 * become empty strings, and both are lowercased with Locale.ROOT. Each family's needles are then
 * tested as substrings of either token, in a fixed order where the first match decides. A device
 * that matches nothing, including one with two empty strings, becomes GENERIC. The returned
 * profile keeps the original strings, not the lowercased ones.
 */
package uts.sdk.modules.hansKeepalive

import java.util.Locale

internal object ManufacturerBackgroundPolicy {
  fun detect(manufacturer: String?, brand: String?): ManufacturerBackgroundProfile {
    val manufacturer = manufacturer.orEmpty()
    val brand = brand.orEmpty()
    val tokens = listOf(manufacturer.lowercase(Locale.ROOT), brand.lowercase(Locale.ROOT))
    val family = when {
      // The first matching family wins, so more specific aliases (e.g. honor)
      // are checked before broader ones (e.g. huawei).
      tokens.containAny("xiaomi", "redmi", "poco") -> ManufacturerFamily.XIAOMI
      tokens.containAny("honor") -> ManufacturerFamily.HONOR
      tokens.containAny("huawei") -> ManufacturerFamily.HUAWEI
      tokens.containAny("oppo") -> ManufacturerFamily.OPPO
      tokens.containAny("realme") -> ManufacturerFamily.REALME
      tokens.containAny("oneplus") -> ManufacturerFamily.ONEPLUS
      tokens.containAny("vivo", "iqoo") -> ManufacturerFamily.VIVO
      tokens.containAny("samsung") -> ManufacturerFamily.SAMSUNG
      tokens.containAny("asus") -> ManufacturerFamily.ASUS
      tokens.containAny("meizu") -> ManufacturerFamily.MEIZU
      tokens.containAny("tecno", "infinix", "itel", "transsion") ->
        ManufacturerFamily.TRANSSION
      tokens.containAny("nubia") -> ManufacturerFamily.NUBIA
      tokens.containAny("zte") -> ManufacturerFamily.ZTE
      // tokens.contains("zui") is List membership, so it matches only a token that is exactly
      // "zui", while "lenovo" matches anywhere inside a token.
      tokens.containAny("lenovo") || tokens.contains("zui") -> ManufacturerFamily.LENOVO
      tokens.containAny("nokia", "hmd global", "evenwell") -> ManufacturerFamily.NOKIA
      tokens.containAny("letv", "leeco") -> ManufacturerFamily.LETV
      tokens.containAny("motorola") -> ManufacturerFamily.MOTOROLA
      tokens.containAny("sony") -> ManufacturerFamily.SONY
      tokens.containAny("wiko") -> ManufacturerFamily.WIKO
      tokens.containAny("blackview") -> ManufacturerFamily.BLACKVIEW
      tokens.containAny("ulefone", "rugone") -> ManufacturerFamily.ULEFONE
      tokens.containAny("unihertz") -> ManufacturerFamily.UNIHERTZ
      tokens.containAny("htc") -> ManufacturerFamily.HTC
      // Example: manufacturer "Google" with brand "Pixel" gives tokens "google" and "pixel"; no
      // earlier needle is a substring of either, so the result is AOSP.
      tokens.containAny("google", "pixel", "aosp", "stock_android") -> ManufacturerFamily.AOSP
      else -> ManufacturerFamily.GENERIC
    }
    return ManufacturerBackgroundProfile(manufacturer, brand, family)
  }

  /**
   * A token matches when it contains any needle. For manufacturer "Xiaomi" and brand "POCO", the
   * tokens "xiaomi" and "poco" both hit the XIAOMI line.
   */
  private fun List<String>.containAny(vararg needles: String): Boolean {
    return any { token -> needles.any { needle -> token.contains(needle) } }
  }
}
