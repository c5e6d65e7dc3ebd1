package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Consolidated background readiness view.
 */
open class KeepAliveBackgroundReadiness (

	@JsonNotNull
	open var ready: Boolean = false,

	@JsonNotNull
	open var score: Number,

	@JsonNotNull
	open var issues: UTSArray<KeepAliveReadinessIssue>,

	@JsonNotNull
	open var capturedAt: Number
) : UTSObject()
