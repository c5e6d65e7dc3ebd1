/*
 * Pairs the raw manufacturer and brand with a family; the help URL, settings target and
 * recommendation flag are recomputed from the family on each access, so HONOR yields the huawei
 * help page.
 */
package uts.sdk.modules.hansKeepalive

data class ManufacturerBackgroundProfile(
  val manufacturer: String,
  val brand: String,
  val family: ManufacturerFamily
) {
  val helpUrl: String
    get() = "https://dontkillmyapp.com/${family.helpPath}"

  val recommendedTarget: String
    get() = family.recommendedTarget

  val manufacturerSettingsRecommended: Boolean
    get() = family.manufacturerSettingsRecommended
}
