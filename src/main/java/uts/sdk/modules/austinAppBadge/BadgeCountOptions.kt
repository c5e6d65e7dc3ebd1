/*
 * Options for a badge-count call: count is required, while the notification title, content, id and
 * auto-create flag default to null.
 */
package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BadgeCountOptions (
	// 角标数量。
	@JsonNotNull
	var count: Number,
	// 设置角标时使用的通知标题。
	var title: String? = null,
	// 设置角标时使用的通知内容。
	var content: String? = null,
	// 设置角标时使用的通知 id。
	var notificationId: Number? = null,
	// 设置角标时是否自动补建一条可见通知。
	var autoCreateNotification: Boolean? = null
) : UTSObject()
