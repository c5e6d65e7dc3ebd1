/*
 * Process exit record as a UTS object with a numeric reason code, status, pid and timestamp,
 * reason and process name strings, and an optional description and nested
 * KeepAliveProcessStateSummary.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class KeepAliveProcessExitRecord(
	@JsonNotNull
	open var reasonCode: Number,
	@JsonNotNull
	open var reason: String,
	open var description: String? = null,
	@JsonNotNull
	open var timestamp: Number,
	@JsonNotNull
	open var status: Number,
	@JsonNotNull
	open var pid: Number,
	@JsonNotNull
	open var processName: String,
	open var processStateSummary: KeepAliveProcessStateSummary? = null
) : UTSObject()
