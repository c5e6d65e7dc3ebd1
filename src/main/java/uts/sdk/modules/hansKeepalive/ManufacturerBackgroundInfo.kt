/*
 * Carries a device's manufacturer, brand, family, support level, settings target and help link as
 * a UTSObject whose fields are all @JsonNotNull; manufacturerSettingsRecommended defaults to
 * false.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ManufacturerBackgroundInfo(
  @JsonNotNull
  open var manufacturer: String,
  @JsonNotNull
  open var brand: String,
  @JsonNotNull
  open var family: String,
  @JsonNotNull
  open var supportLevel: String,
  @JsonNotNull
  open var manufacturerSettingsRecommended: Boolean = false,
  @JsonNotNull
  open var recommendedTarget: String,
  @JsonNotNull
  open var helpUrl: String,
  @JsonNotNull
  open var helpSource: String
) : UTSObject()
