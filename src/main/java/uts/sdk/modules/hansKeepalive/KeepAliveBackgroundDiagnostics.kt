package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Android platform diagnostic hints.
 */
open class KeepAliveBackgroundDiagnostics (

	@JsonNotNull
	open var backgroundRestricted: Boolean = false,

	@JsonNotNull
	open var powerSaveMode: Boolean = false,

	@JsonNotNull
	open var deviceIdleMode: Boolean = false,

	@JsonNotNull
	open var interactive: Boolean = false,

	@JsonNotNull
	open var ignoringBatteryOptimizations: Boolean = false,

	@JsonNotNull
	open var standbyBucket: String,

	open var standbyBucketValue: Number? = null,

	@JsonNotNull
	open var charging: Boolean = false,

	open var batteryLevel: Number? = null,

	@JsonNotNull
	open var networkConnected: Boolean = false,

	open var activeNetworkMetered: Boolean? = null,

	open var activeNetworkRoaming: Boolean? = null,

	@JsonNotNull
	open var lowStorage: Boolean = false,

	@JsonNotNull
	open var exitHistoryAvailable: Boolean = false,

	open var lastProcessExit: KeepAliveProcessExitRecord? = null,

	@JsonNotNull
	open var capturedAt: Number
) : UTSObject()
