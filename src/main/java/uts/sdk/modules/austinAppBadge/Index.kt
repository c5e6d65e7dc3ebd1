/*
 * Exposes the badge functions. Each typed entry normalizes its optional arguments with the
 * normalize helpers and passes them to AppBadgeNative, returning its result unchanged. The ByJs
 * variants copy JSON-object fields into the typed options classes and call the typed functions, so
 * both paths share the same defaults. Permission requests use callbacks, and the typed function
 * wraps success and fail so that complete runs after either one.
 */
package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.Math
import io.dcloud.uts.compareTo

/**
 * 字符串归一化：传入值会 trim，空字符串时回退到默认值。
 * 统一入口，避免在 API 层各处写重复的空值逻辑。
 */
fun normalizeString(value: String?, fallback: String = ""): String {
  // A null value returns fallback as given, with no trim applied to the fallback.
  if (value == null) {
    return fallback;
  }
  // Whitespace-only input such as "  " trims to empty and also falls back.
  val trimmed = value.trim();
  return if (trimmed.isEmpty()) fallback else trimmed;
}

/**
 * 角标数量统一归一为非负整数。
 * floor 用于去小数位，结果不大于 0 时返回 0。
 */
fun normalizeCount(value: Number?): Number {
  if (value == null) {
    return 0;
  }
  // Floor rounds toward negative infinity: 3.7 gives 3 and -0.5 gives -1, which the next line
  // turns into 0.
  val normalized = Math.floor(value);
  return if (normalized > 0) normalized else 0;
}

/**
 * 通知 ID 归一，要求为正整数；否则回退默认值。
 * 通过 floor 后必须大于 0 才使用用户值。
 */
fun normalizeNotificationId(value: Number?, fallback: Number = DEFAULT_NOTIFICATION_ID): Number {
  if (value == null) {
    return fallback;
  }
  // Values below 1 are rejected: 0.9 floors to 0 and uses the fallback, while 12.8 becomes 12.
  val floored = Math.floor(value);
  return if (floored > 0) floored else fallback;
}

/**
 * 布尔值归一：没有值时使用默认值。
 * 这样可以兼容 JSONObject 传入对象里缺失字段的情况。
 */
fun normalizeBoolean(value: Boolean?, fallback: Boolean): Boolean {
  if (value == null) {
    return fallback;
  }
  return value;
}

/**
 * 获取本地角标支持情况。
 * 统一到 Kotlin Native 方法。
 */
fun getBadgeSupportInfo(): Any? {
  return AppBadgeNative.getBadgeSupportInfoKotlin();
}

/**
 * 设置应用角标，并可选地同步创建系统通知。
 */
fun setBadgeCount(options: BadgeCountOptions? = null): Any? {
  // A null options object gives count 0, the default texts, the default notification ID and
  // autoCreateNotification false.
  return AppBadgeNative.setBadgeCountKotlin(normalizeCount(options?.count), normalizeString(options?.title, "未读消息提醒"), normalizeString(options?.content, "你有新的未读消息"), normalizeNotificationId(options?.notificationId), normalizeBoolean(options?.autoCreateNotification, false));
}

/**
 * 清除应用角标。
 */
fun clearBadge(): Any? {
  return AppBadgeNative.clearBadgeKotlin();
}

/**
 * 请求通知权限（仅在权限不足时触发）。
 * 成功或失败后都会再调用 complete 回调。
 */
fun requestBadgePermissionIfNeeded(options: BadgePermissionOptions? = null) {
  // The locals start null, so a missing options object leaves every callback absent, and the safe
  // calls below skip them.
  var success: ((arg: Any) -> Unit)? = null;
  var fail: ((arg: Any) -> Unit)? = null;
  var complete: ((arg: Any) -> Unit)? = null;
  if (options != null) {
    success = options.success;
    fail = options.fail;
    complete = options.complete;
  }
  // The first handler calls success and then complete, and the second calls fail and then
  // complete, each with the same result.
  AppBadgeNative.requestBadgePermissionIfNeededKotlin({ result ->
    success?.invoke(result);
    complete?.invoke(result);
  }, { result ->
    fail?.invoke(result);
    complete?.invoke(result);
  });
}

/**
 * 打开系统通知设置页，供用户手动开启通知权限。
 */
fun openNotificationSettings(): Any? {
  return AppBadgeNative.openNotificationSettingsKotlin();
}

/**
 * 设置角标并同步一条系统通知，形成角标与通知联动。
 */
fun syncBadgeWithNotification(options: BadgeNotificationOptions? = null): Any? {
  // There is no auto-create flag here, and the channel ID and name fall back to the module
  // defaults when they are null or blank.
  val count = normalizeCount(options?.count);
  val title = normalizeString(options?.title, "未读消息提醒");
  val content = normalizeString(options?.content, "你有新的未读消息");
  val notificationId = normalizeNotificationId(options?.notificationId);
  val channelId = normalizeString(options?.channelId, DEFAULT_CHANNEL_ID);
  val channelName = normalizeString(options?.channelName, DEFAULT_CHANNEL_NAME);
  return AppBadgeNative.syncBadgeWithNotificationKotlin(count, title, content, notificationId, channelId, channelName);
}

/**
 * 以下 *ByJs 方法供 JS 侧调用，
 * 将 JSONObject 参数转换后转发到对应的导出方法。
 */
fun getBadgeSupportInfoByJs(): Any? {
  return getBadgeSupportInfo();
}

fun setBadgeCountByJs(options: BadgeCountOptionsJSONObject? = null): Any? {
  // A null JSON object stays null, so setBadgeCount applies all of its defaults.
  var nativeOptions: BadgeCountOptions? = null;
  if (options != null) {
    nativeOptions = BadgeCountOptions(
      options.count,
      options.title,
      options.content,
      options.notificationId,
      options.autoCreateNotification
    );
  }
  return setBadgeCount(nativeOptions);
}

fun clearBadgeByJs(): Any? {
  return clearBadge();
}

fun requestBadgePermissionIfNeededByJs(options: BadgePermissionOptionsJSONObject? = null) {
  var nativeOptions: BadgePermissionOptions? = null;
  if (options != null) {
    // Each wrapper forwards to the JSON object's callback only when that field is set.
    nativeOptions = BadgePermissionOptions(
      { res: Any ->
        options.success?.invoke(res);
      },
      { res: Any ->
        options.fail?.invoke(res);
      },
      { res: Any ->
        options.complete?.invoke(res);
      }
    );
  }
  requestBadgePermissionIfNeeded(nativeOptions);
}

fun openNotificationSettingsByJs(): Any? {
  return openNotificationSettings();
}

fun syncBadgeWithNotificationByJs(options: BadgeNotificationOptionsJSONObject? = null): Any? {
  // The fields are passed through raw, and normalization happens once inside
  // syncBadgeWithNotification.
  var nativeOptions: BadgeNotificationOptions? = null;
  if (options != null) {
    nativeOptions = BadgeNotificationOptions(
      options.count,
      options.title,
      options.content,
      options.notificationId,
      options.channelId,
      options.channelName
    );
  }
  return syncBadgeWithNotification(nativeOptions);
}
