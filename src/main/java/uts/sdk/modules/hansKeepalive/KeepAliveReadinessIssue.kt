/*
 * One readiness problem as a UTS object: its code, its severity and the settings action suggested
 * to fix it.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class KeepAliveReadinessIssue(
    @JsonNotNull
    var code: String,
    @JsonNotNull
    var severity: String,
    @JsonNotNull
    var action: String
) : UTSObject()
