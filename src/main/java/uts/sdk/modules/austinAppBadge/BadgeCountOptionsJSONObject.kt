/*
 * The same badge-count options as a UTSJSONObject subclass; reading count before it is assigned
 * throws.
 */
package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.UTSJSONObject

open class BadgeCountOptionsJSONObject : UTSJSONObject() {
	lateinit var count: Number
	var title: String? = null
	var content: String? = null
	var notificationId: Number? = null
	var autoCreateNotification: Boolean? = null
}
