package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.UTSObject

/**
 * 请求通知权限回调参数
 */
class BadgePermissionOptions(
  var success: ((arg: Any) -> Unit)? = null, // 成功回调
  var fail: ((arg: Any) -> Unit)? = null, // 失败回调
  var complete: ((arg: Any) -> Unit)? = null // 结束回调，无论成功失败都会触发
) : UTSObject()
