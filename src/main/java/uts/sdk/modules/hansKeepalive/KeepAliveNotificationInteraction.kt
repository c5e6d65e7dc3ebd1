/*
 * Notification click record as a UTS object, holding an id, an optional payload and a numeric
 * click time.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class KeepAliveNotificationInteraction(
	@JsonNotNull
	open var id: String,
	open var payload: String? = null,
	@JsonNotNull
	open var clickedAt: Number
) : UTSObject()
