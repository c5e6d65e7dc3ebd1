/*
 * Lists device families, each with a string value, a support level ("supported", "experimental" or
 * "standard"), a help-page path and a recommended settings target. Entries default to the
 * "autoStart" target with manufacturer settings recommended; only AOSP and GENERIC turn that
 * recommendation off.
 */
package uts.sdk.modules.hansKeepalive

enum class ManufacturerFamily(
  val value: String,
  val supportLevel: String,
  val helpPath: String,
  val recommendedTarget: String = "autoStart",
  val manufacturerSettingsRecommended: Boolean = true
) {
  XIAOMI("xiaomi", "supported", "xiaomi"),
  HUAWEI("huawei", "supported", "huawei"),
  /**
   * HONOR shares Huawei's help path, so its helpUrl points at the huawei page.
   */
  HONOR("honor", "supported", "huawei"),
  OPPO("oppo", "supported", "oppo"),
  REALME("realme", "supported", "realme"),
  ONEPLUS("oneplus", "supported", "oneplus"),
  VIVO("vivo", "supported", "vivo"),
  SAMSUNG("samsung", "supported", "samsung", recommendedTarget = "battery"),
  ASUS("asus", "experimental", "asus"),
  MEIZU("meizu", "experimental", "meizu"),
  /**
   * The value is "transsion" but the help path is "tecno".
   */
  TRANSSION("transsion", "experimental", "tecno"),
  /**
   * NUBIA, ZTE and LETV use the "general" help path, the same as GENERIC, but keep "autoStart" and
   * the recommendation.
   */
  NUBIA("nubia", "experimental", "general"),
  ZTE("zte", "experimental", "general"),
  LENOVO("lenovo", "experimental", "lenovo"),
  NOKIA("nokia", "experimental", "nokia", recommendedTarget = "battery"),
  LETV("letv", "experimental", "general"),
  MOTOROLA("motorola", "experimental", "motorola", recommendedTarget = "battery"),
  SONY("sony", "experimental", "sony", recommendedTarget = "battery"),
  WIKO("wiko", "experimental", "wiko", recommendedTarget = "battery"),
  BLACKVIEW("blackview", "experimental", "blackview", recommendedTarget = "battery"),
  ULEFONE("ulefone", "experimental", "ulefone", recommendedTarget = "battery"),
  UNIHERTZ("unihertz", "experimental", "unihertz", recommendedTarget = "battery"),
  HTC("htc", "experimental", "htc"),
  AOSP("aosp", "standard", "google", recommendedTarget = "battery", manufacturerSettingsRecommended = false),
  GENERIC("generic", "standard", "general", recommendedTarget = "battery", manufacturerSettingsRecommended = false)
}
