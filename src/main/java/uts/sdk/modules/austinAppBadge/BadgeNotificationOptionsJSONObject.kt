/*
 * Carries the badge notification options as a UTSJSONObject; every field except count is nullable
 * and may stay unset.
 */
package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.UTSJSONObject

/**
 * Mirrors BadgeNotificationOptions; reading count before it is set throws.
 */
open class BadgeNotificationOptionsJSONObject : UTSJSONObject() {
	lateinit var count: Number
	var title: String? = null
	var content: String? = null
	var notificationId: Number? = null
	var channelId: String? = null
	var channelName: String? = null
}
