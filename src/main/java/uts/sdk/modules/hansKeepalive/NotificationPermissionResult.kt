/*
 * Holds the outcome of a notification permission check as a UTSObject: status and three flags
 * marked JsonNotNull, plus channelEnabled and doNotAskAgain, which may stay null.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NotificationPermissionResult(
    @JsonNotNull
    open var status: String,
    @JsonNotNull
    open var required: Boolean = false,
    @JsonNotNull
    open var declared: Boolean = false,
    @JsonNotNull
    open var notificationsEnabled: Boolean = false,
    open var channelEnabled: Boolean? = null,
    open var doNotAskAgain: Boolean? = null,
) : UTSObject()
