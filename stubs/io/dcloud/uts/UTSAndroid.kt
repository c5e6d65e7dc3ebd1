// Stand-in for the uni-app x Android host bridge (the host app is not rebuilt here). The host hands
// it the page Activity that is in front and forwards that Activity's permission results; the
// modules ask it for the Activity, the app context, JS type names and runtime permissions.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
  private const val REQUEST_CODE_SYSTEM_PERMISSION = 0x5554

  private var activity: Activity? = null
  private var appContext: Context? = null
  private var pendingPermissionRequest: PermissionRequest? = null

  private class PermissionRequest(
    val activity: Activity,
    val success: (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit,
    val fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
  )

  /**
   * Called by the host when a page Activity comes to the front (null when none is); the app context
   * stays after the Activity goes.
   */
  fun setUniActivity(current: Activity?) {
    activity = current
    if (current != null) appContext = current.applicationContext
  }

  fun getUniActivity(): Activity? = activity

  fun getAppContext(): Context? = appContext

  fun `typeof`(value: Any?): String = when (value) {
    is String -> "string"
    is Number -> "number"
    is Boolean -> "boolean"
    is Function<*>, is UTSCallback -> "function"
    else -> "object"
  }

  fun requestSystemPermission(
    activity: Activity,
    permissions: UTSArray<String>,
    success: (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit,
    fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit,
    showTips: Boolean
  ) {
    pendingPermissionRequest = PermissionRequest(activity, success, fail)
    activity.requestPermissions(permissions.toTypedArray(), REQUEST_CODE_SYSTEM_PERMISSION)
  }

  /**
   * Called by the host with its Activity's onRequestPermissionsResult; answers the pending request
   * once.
   */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode != REQUEST_CODE_SYSTEM_PERMISSION) return
    val request = pendingPermissionRequest ?: return
    pendingPermissionRequest = null
    val granted = UTSArray<String>()
    val denied = ArrayList<String>()
    permissions.forEachIndexed { index, permission ->
      if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
    }
    if (permissions.isNotEmpty() && denied.isEmpty()) {
      request.success(true, granted)
    } else {
      request.fail(denied.any { permission -> !request.activity.shouldShowRequestPermissionRationale(permission) }, granted)
    }
  }
}
