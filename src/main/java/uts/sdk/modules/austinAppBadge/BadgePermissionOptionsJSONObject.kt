/*
 * Typed JSON-object shape carrying optional success, fail and complete callbacks for permission
 * requests.
 */
package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class BadgePermissionOptionsJSONObject : UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
