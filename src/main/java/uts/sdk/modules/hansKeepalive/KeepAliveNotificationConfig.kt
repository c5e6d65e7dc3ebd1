/*
 * Resolved notification settings as a UTS object, with JsonNotNull on every field except the icon
 * resource name and click payload, which alone are nullable; stopActionText has no default even
 * though showStopAction defaults to false.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class KeepAliveNotificationConfig(
	@JsonNotNull
	open var channelId: String,
	@JsonNotNull
	open var channelName: String,
	@JsonNotNull
	open var channelDescription: String,
	@JsonNotNull
	open var title: String,
	@JsonNotNull
	open var content: String,
	@JsonNotNull
	open var notificationId: Number,
	open var smallIconResourceName: String? = null,
	@JsonNotNull
	open var showStopAction: Boolean = false,
	@JsonNotNull
	open var stopActionText: String,
	open var clickPayload: String? = null
) : UTSObject()
