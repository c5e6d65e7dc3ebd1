/*
 * Opens a system settings screen where the user can manage this app's background behavior,
 * choosing vendor-specific screens from the profile's family. open builds an ordered list of
 * candidate intents for one target and hands them to tryStart one by one until a launch does not
 * throw. If every vendor screen fails, it tries the per-app battery detail action, then the app
 * details screen, and throws if those fail too. The returned result records the requested target,
 * what actually opened, and whether that differs from the recommendation. The object keeps no
 * state, and every call rebuilds its intents.
 */
package uts.sdk.modules.hansKeepalive

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal object ManufacturerSettingsNavigator {
  /**
   * Per-app battery screen tried once the vendor lists are used up; the intent carries a package
   * Uri so the screen can open for this app.
   */
  private const val ACTION_VIEW_ADVANCED_POWER_USAGE_DETAIL =
      "android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL"

  /**
   * Candidate order is the priority order. Example: requestedTarget "recommended" and
   * profile.recommendedTarget "battery" give the battery list and then the autoStart list; if only
   * an autoStart entry starts, the result has openedTarget "autoStart" and fallbackUsed true. An
   * explicit target such as "autoStart" tries only its own list before the generic screens.
   */
  fun open(
      context: Context,
      profile: ManufacturerBackgroundProfile,
      requestedTarget: String,
  ): ManufacturerSettingsOpenResult {
    // The application context is used for every launch, which is why tryStart must add
    // FLAG_ACTIVITY_NEW_TASK; starting from a non-Activity context without it throws.
    val applicationContext = context.applicationContext
    // Only the exact string "recommended" is replaced by the profile's choice; any other value is
    // used as given.
    val recommendedTarget = if (requestedTarget == "recommended") {
      profile.recommendedTarget
    } else {
      requestedTarget
    }
    // For "recommended", the other target's screens are tried after the recommended ones.
    val candidates = intentsFor(applicationContext, profile.family, recommendedTarget) +
        if (requestedTarget == "recommended") {
          // Any recommended target other than "autoStart" makes "autoStart" the fallback, so
          // "battery" falls back to "autoStart" and "autoStart" falls back to "battery".
          val fallbackTarget = if (recommendedTarget == "autoStart") "battery" else "autoStart"
          intentsFor(applicationContext, profile.family, fallbackTarget)
        } else {
          emptyList()
        }
    // The first candidate whose startActivity call returns without throwing wins. fallbackUsed is
    // true only for entries from the fallback list, because each entry's target is compared with
    // the resolved one.
    for (candidate in candidates) {
      if (tryStart(applicationContext, candidate.intent)) {
        return ManufacturerSettingsOpenResult(
          requestedTarget = requestedTarget,
          openedTarget = candidate.target,
          destination = candidate.destination,
          fallbackUsed = recommendedTarget != candidate.target,
        )
      }
    }
    // This point is also reached at once when the family has no vendor entries, because both list
    // builders return an empty list for unlisted families.
    val standardIntent = Intent(
      ACTION_VIEW_ADVANCED_POWER_USAGE_DETAIL,
      Uri.fromParts("package", applicationContext.packageName, null),
    )
    if (tryStart(applicationContext, standardIntent)) {
      // fallbackUsed is also set when the profile recommends vendor settings, since the generic
      // screen then stands in for one. Example: target "battery" with
      // manufacturerSettingsRecommended false gives fallbackUsed false.
      return ManufacturerSettingsOpenResult(
        requestedTarget = requestedTarget,
        openedTarget = "battery",
        destination = "standardPerAppBattery",
        fallbackUsed = recommendedTarget != "battery" || profile.manufacturerSettingsRecommended,
      )
    }
    // Last resort: the app details screen, which is always reported as a fallback.
    val detailsIntent = Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.fromParts("package", applicationContext.packageName, null),
    )
    if (tryStart(applicationContext, detailsIntent)) {
      return ManufacturerSettingsOpenResult(
        requestedTarget = requestedTarget,
        openedTarget = "applicationDetails",
        destination = "applicationDetails",
        fallbackUsed = true,
      )
    }
    // Reached only after every vendor entry and both generic screens have failed to start, so
    // callers must be ready for this exception.
    throw ActivityNotFoundException("no compatible background settings activity is available")
  }

  /**
   * Only the exact string "autoStart" selects the autostart list; every other value, "battery"
   * included, gets the battery list.
   */
  private fun intentsFor(
      context: Context,
      family: ManufacturerFamily,
      target: String,
  ): List<SettingsIntent> =
      if (target == "autoStart") {
        autoStartIntentsFor(context, family)
      } else {
        batteryIntentsFor(context, family)
      }

  /**
   * Each list is tried in order. Component entries name an explicit activity, while action entries
   * depend on the system resolving an implicit intent. Families without a branch get an empty
   * list.
   */
  private fun autoStartIntentsFor(context: Context, family: ManufacturerFamily): List<SettingsIntent> =
      when (family) {
        ManufacturerFamily.XIAOMI -> listOf(
          component(
            "autoStart",
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity",
          ),
          action("autoStart", "miui.intent.action.OP_AUTO_START"),
        )
        ManufacturerFamily.HUAWEI -> listOf(
          component(
            "autoStart",
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
          ),
          component(
            "autoStart",
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
          ),
          action("autoStart", "huawei.intent.action.HSM_BOOTAPP_MANAGER"),
        )
        ManufacturerFamily.HONOR -> listOf(
          component(
            "autoStart",
            "com.hihonor.systemmanager",
            "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
          ),
          component(
            "autoStart",
            "com.hihonor.systemmanager",
            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
          ),
          component(
            "autoStart",
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
          ),
          component(
            "autoStart",
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
          ),
        )
        // Two families use only the shared list; the next branch tries its own activity first and
        // then the same shared list.
        ManufacturerFamily.OPPO, ManufacturerFamily.REALME -> oplusAutoStartIntents()
        ManufacturerFamily.ONEPLUS -> listOf(
          component(
            "autoStart",
            "com.oneplus.security",
            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
          )
        ) + oplusAutoStartIntents()
        ManufacturerFamily.VIVO -> listOf(
          component(
            "autoStart",
            "com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
          ),
          component(
            "autoStart",
            "com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
          ),
          component(
            "autoStart",
            "com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
          ),
        )
        // This intent needs a data Uri on top of its component, so it is wrapped directly, with a
        // destination in the same "package/class" form that component() produces.
        ManufacturerFamily.ASUS -> {
          val functionIntent = componentIntent(
            "com.asus.mobilemanager",
            "com.asus.mobilemanager.entry.FunctionActivity",
          ).setData(Uri.parse("mobilemanager://function/entry/AutoStart"))
          listOf(
            component(
              "autoStart",
              "com.asus.mobilemanager",
              "com.asus.mobilemanager.autostart.AutoStartActivity",
            ),
            SettingsIntent(
              "autoStart",
              "com.asus.mobilemanager/com.asus.mobilemanager.entry.FunctionActivity",
              functionIntent,
            ),
          )
        }
        ManufacturerFamily.MEIZU -> {
          // An implicit action with this app's package name as an extra, tried before the two
          // explicit activities.
          val intent = Intent("com.meizu.safe.security.SHOW_APPSEC")
            .putExtra("packageName", context.packageName)
          listOf(
            SettingsIntent("autoStart", "com.meizu.safe.security.SHOW_APPSEC", intent),
            component("autoStart", "com.meizu.safe", "com.meizu.safe.SecurityCenterActivity"),
            component(
              "autoStart",
              "com.meizu.safe",
              "com.meizu.safe.permission.PermissionMainActivity",
            ),
          )
        }
        ManufacturerFamily.TRANSSION -> listOf(
          component(
            "autoStart",
            "com.transsion.phonemaster",
            "com.cyin.himgr.autostart.AutoStartActivity",
          ),
          component(
            "autoStart",
            "com.transsion.phonemanager",
            "com.itel.autobootmanager.activity.AutoBootMgrActivity",
          ),
        )
        ManufacturerFamily.NUBIA -> listOf(
          component(
            "autoStart",
            "cn.nubia.security2",
            "cn.nubia.security.appmanage.selfstart.ui.SelfStartActivity",
          )
        )
        ManufacturerFamily.ZTE -> listOf(
          component(
            "autoStart",
            "com.zte.heartyservice",
            "com.zte.heartyservice.autorun.AppAutoRunManager",
          )
        )
        ManufacturerFamily.LENOVO -> listOf(
          component(
            "autoStart",
            "com.zui.safecenter",
            "com.lenovo.safecenter.MainTab.LeSafeMainActivity",
          )
        )
        ManufacturerFamily.LETV -> listOf(
          component(
            "autoStart",
            "com.letv.android.letvsafe",
            "com.letv.android.letvsafe.AutobootManageActivity",
          ),
          action("autoStart", "com.letv.android.permissionautoboot"),
        )
        ManufacturerFamily.HTC -> listOf(
          component(
            "autoStart",
            "com.htc.pitroad",
            "com.htc.pitroad.landingpage.activity.LandingPageActivity",
          )
        )
        else -> emptyList()
      }

  private fun batteryIntentsFor(context: Context, family: ManufacturerFamily): List<SettingsIntent> =
      when (family) {
        ManufacturerFamily.XIAOMI -> {
          // The extras pass this app's package name and its display label, which loadLabel reads
          // from the package manager, to the target activity.
          val intent = componentIntent(
            "com.miui.powerkeeper",
            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
          )
            .putExtra("package_name", context.packageName)
            .putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager))
          // The destination is written by hand in component()'s "package/class" form because the
          // intent carries extras.
          listOf(
            SettingsIntent(
              "battery",
              "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
              intent,
            ),
            component(
              "battery",
              "com.miui.securitycenter",
              "com.miui.powercenter.PowerSettings",
            ),
          )
        }
        ManufacturerFamily.HUAWEI -> listOf(
          component(
            "battery",
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.power.ui.HwPowerManagerActivity",
          ),
          component(
            "battery",
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
          ),
        )
        ManufacturerFamily.HONOR -> listOf(
          component(
            "battery",
            "com.hihonor.systemmanager",
            "com.hihonor.systemmanager.power.ui.HwPowerManagerActivity",
          ),
          component(
            "battery",
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
          ),
        )
        // Three families share this list, with the implicit action tried only after both explicit
        // activities.
        ManufacturerFamily.OPPO, ManufacturerFamily.REALME, ManufacturerFamily.ONEPLUS -> listOf(
          component(
            "battery",
            "com.oplus.battery",
            "com.oplus.battery.BatteryGuardActivity",
          ),
          component(
            "battery",
            "com.coloros.oppoguardelf",
            "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
          ),
          action("battery", "com.android.settings.action.BACKGROUND_OPTIMIZE"),
        )
        ManufacturerFamily.VIVO -> listOf(
          component(
            "battery",
            "com.vivo.abe",
            "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
          ),
          component(
            "battery",
            "com.iqoo.powersaving",
            "com.iqoo.powersaving.PowerSavingManagerActivity",
          ),
        )
        ManufacturerFamily.ASUS -> listOf(
          component(
            "battery",
            "com.asus.mobilemanager",
            "com.asus.mobilemanager.powersaver.PowerSaverSettings",
          )
        )
        ManufacturerFamily.MEIZU -> listOf(
          component("battery", "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"),
          component(
            "battery",
            "com.meizu.safe",
            "com.meizu.safe.powerui.PowerAppPermissionActivity",
          ),
        )
        ManufacturerFamily.ZTE -> listOf(
          component(
            "battery",
            "com.zte.heartyservice",
            "com.zte.heartyservice.setting.ClearAppSettingsActivity",
          )
        )
        // The "\$" escape keeps Kotlin from reading a string template, so the class name holds a
        // literal "$" for a nested activity class.
        ManufacturerFamily.LENOVO -> listOf(
          component(
            "battery",
            "com.lenovo.security",
            "com.lenovo.security.purebackground.PureBackgroundActivity",
          ),
          component(
            "battery",
            "com.lenovo.powersetting",
            "com.lenovo.powersetting.ui.Settings\$HighPowerAppListActivity",
          ),
        )
        ManufacturerFamily.LETV -> listOf(
          component(
            "battery",
            "com.letv.android.letvsafe",
            "com.letv.android.letvsafe.BackgroundAppManageActivity",
          )
        )
        // Several package and class combinations for the same screens are tried in sequence; the
        // first one that starts ends the search.
        ManufacturerFamily.SAMSUNG -> listOf(
          component(
            "battery",
            "com.samsung.android.sm",
            "com.samsung.android.sm.ui.battery.BatteryActivity",
          ),
          component(
            "battery",
            "com.samsung.android.sm",
            "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
          ),
          component(
            "battery",
            "com.samsung.android.sm",
            "com.samsung.android.sm.battery.ui.BatteryActivity",
          ),
          component(
            "battery",
            "com.samsung.android.sm_cn",
            "com.samsung.android.sm.ui.battery.BatteryActivity",
          ),
          component(
            "battery",
            "com.samsung.android.lool",
            "com.samsung.android.sm.ui.battery.BatteryActivity",
          ),
          component(
            "battery",
            "com.samsung.android.lool",
            "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
          ),
          component(
            "battery",
            "com.samsung.android.lool",
            "com.samsung.android.sm.battery.ui.BatteryActivity",
          ),
        )
        ManufacturerFamily.NOKIA -> listOf(
          component(
            "battery",
            "com.evenwell.powersaving.g3",
            "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity",
          )
        )
        else -> emptyList()
      }

  /**
   * Shared autostart list for three families, tried in the order written.
   */
  private fun oplusAutoStartIntents(): List<SettingsIntent> =
      listOf(
        component(
          "autoStart",
          "com.oplus.safecenter",
          "com.oplus.safecenter.permission.startup.StartupAppListActivity",
        ),
        component(
          "autoStart",
          "com.oplus.safecenter",
          "com.oplus.safecenter.startupapp.view.StartupAppListActivity",
        ),
        component(
          "autoStart",
          "com.coloros.safecenter",
          "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        ),
        component(
          "autoStart",
          "com.oppo.safe",
          "com.oppo.safe.permission.startup.StartupAppListActivity",
        ),
        component(
          "autoStart",
          "com.coloros.safecenter",
          "com.coloros.safecenter.startupapp.StartupAppListActivity",
        ),
      )

  /**
   * Example: component("battery", "a.b", "a.b.C") gives destination "a.b/a.b.C" and an explicit
   * intent for that class.
   */
  private fun component(target: String, packageName: String, className: String): SettingsIntent =
      SettingsIntent(target, "$packageName/$className", componentIntent(packageName, className))

  /**
   * For action entries, the reported destination is the action string itself.
   */
  private fun action(target: String, action: String): SettingsIntent =
      SettingsIntent(target, action, Intent(action))

  /**
   * An explicit component makes startActivity throw ActivityNotFoundException when the class is
   * not installed, which tryStart turns into false.
   */
  private fun componentIntent(packageName: String, className: String): Intent =
      Intent().setComponent(ComponentName(packageName, className))

  /**
   * ActivityNotFoundException and SecurityException are both RuntimeExceptions, so either becomes
   * false and open moves on to the next candidate. true only means startActivity returned; it does
   * not confirm what the screen shows. addFlags also changes the intent that was passed in.
   */
  private fun tryStart(context: Context, intent: Intent): Boolean =
      try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
      } catch (_: RuntimeException) {
        false
      }

  /**
   * target is copied into the result's openedTarget and compared with the resolved target;
   * destination is reported as given.
   */
  private data class SettingsIntent(
      val target: String,
      val destination: String,
      val intent: Intent,
  )
}
