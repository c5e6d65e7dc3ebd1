package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
class AppBadgeTest {
  @Before
  fun setUp() {
    Host.reset()
    Host.showPage()
  }

  private fun UTSJSONObject.of(key: String): Any? = getAny(key)

  @Test
  fun getBadgeSupportInfoReportsTheBrandFamilyAndStrategy() {
    ShadowBuild.setBrand("HUAWEI")
    ShadowBuild.setManufacturer("HUAWEI")
    val info = getBadgeSupportInfoByJs() as UTSJSONObject
    assertEquals(true, info.of("supported"))
    assertEquals("HUAWEI", info.of("brand"))
    assertEquals(35, info.of("sdkInt"))
    assertEquals("android-huawei-badge", info.of("supportType"))
    assertEquals("number", info.of("badgeMode"))
    assertEquals(true, info.of("canSetBadgeDirectly"))
    assertEquals("request-permission", info.of("recommendedStrategy"))
    Host.grantNotifications()
    assertEquals("vendor-direct+notification", (getBadgeSupportInfo() as UTSJSONObject).of("recommendedStrategy"))
    UTSAndroid.setUniActivity(null)
    val unavailable = getBadgeSupportInfo() as UTSJSONObject
    assertEquals(false, unavailable.of("supported"))
    assertEquals("android-unavailable", unavailable.of("supportType"))
  }
}
