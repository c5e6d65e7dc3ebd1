/*
 * Turns an Android ApplicationExitInfo exit-reason code into a short camelCase name, with a fixed
 * fallback for codes it does not list.
 */
package uts.sdk.modules.hansKeepalive

import android.app.ApplicationExitInfo

/**
 * Stateless singleton; internal limits it to this module.
 */
internal object ProcessExitReasonNames {
    /**
     * The REASON_ constants are static final ints, so they are inlined at compile time and the
     * lookup performs no reflection or API call.
     */
    fun fromValue(value: Int): String {
        // The platform constants are distinct, so at most one branch matches and returns at once.
        when (value) {
            ApplicationExitInfo.REASON_EXIT_SELF -> return "exitSelf"
            ApplicationExitInfo.REASON_SIGNALED -> return "signaled"
            ApplicationExitInfo.REASON_LOW_MEMORY -> return "lowMemory"
            ApplicationExitInfo.REASON_CRASH -> return "crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> return "nativeCrash"
            ApplicationExitInfo.REASON_ANR -> return "anr"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> return "initializationFailure"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> return "permissionChange"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> return "excessiveResourceUsage"
            ApplicationExitInfo.REASON_USER_REQUESTED -> return "userRequested"
            ApplicationExitInfo.REASON_USER_STOPPED -> return "userStopped"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> return "dependencyDied"
            ApplicationExitInfo.REASON_OTHER -> return "other"
            ApplicationExitInfo.REASON_FREEZER -> return "freezer"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> return "packageStateChange"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> return "packageUpdated"
        }
        // Any code without a branch, such as ApplicationExitInfo.REASON_UNKNOWN or an unrecognized
        // value, ends here as "unknown" rather than throwing.
        return "unknown"
    }
}
