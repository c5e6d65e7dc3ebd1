/*
 * Caller-supplied notification settings as a UTS object, where every field is nullable and
 * defaults to null, unlike the mostly required fields of KeepAliveNotificationConfig.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.UTSObject

open class KeepAliveNotificationOptions(
	open var channelId: String? = null,
	open var channelName: String? = null,
	open var channelDescription: String? = null,
	open var title: String? = null,
	open var content: String? = null,
	open var notificationId: Number? = null,
	open var smallIconResourceName: String? = null,
	open var showStopAction: Boolean? = null,
	open var stopActionText: String? = null,
	open var clickPayload: String? = null
) : UTSObject()
