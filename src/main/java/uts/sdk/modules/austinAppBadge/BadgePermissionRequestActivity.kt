/*
 * Runs the badge permission prompt in a short-lived Activity: onCreate makes one request under
 * REQUEST_CODE_BADGE_PERMISSION, and the result callback turns the answer into a single flag for
 * AppBadgeNative before closing.
 */
package uts.sdk.modules.austinAppBadge

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Asks for the permissions in EXTRA_PERMISSIONS and hands the answer to
 * AppBadgeNative.onPermissionRequestResult, then finishes. It has no view of its own.
 */
class BadgePermissionRequestActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A recreated instance is already waiting for the answer to its first request.
		if (savedInstanceState == null) {
			requestPermissions(intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray(), REQUEST_CODE_BADGE_PERMISSION)
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if (requestCode != REQUEST_CODE_BADGE_PERMISSION) return
		// An interrupted request comes back with empty results and counts as not granted.
		val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
		// The second argument is a fresh permission check, so AppBadgeNative gets both the
		// prompt's answer and the permission actually held.
		AppBadgeNative.onPermissionRequestResult(granted, hasNotificationPermission(this))
		finish()
	}
}
