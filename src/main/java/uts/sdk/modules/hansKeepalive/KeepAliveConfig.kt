package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Configuration options for the Android keepalive service.
 */
open class KeepAliveConfig (

	@JsonNotNull
	open var notification: KeepAliveNotificationConfig,

	@JsonNotNull
	open var wakeLockEnabled: Boolean = false,

	open var wakeLockTimeoutMs: Number? = null,

	@JsonNotNull
	open var wifiLockEnabled: Boolean = false,

	open var wifiLockTimeoutMs: Number? = null,

	@JsonNotNull
	open var processStateSummaryEnabled: Boolean = false
) : UTSObject()
