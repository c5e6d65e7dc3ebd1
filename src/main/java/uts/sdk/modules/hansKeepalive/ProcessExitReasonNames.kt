package uts.sdk.modules.hansKeepalive

internal object ProcessExitReasonNames {
    /**
     * Maps an exit-reason code to a fixed name; every code outside 1..16, such as 0 or -1, gives
     * "unknown".
     */
    fun fromValue(value: Int): String {
        when (value) {
            1 -> return "exitSelf"
            2 -> return "signaled"
            3 -> return "lowMemory"
            4 -> return "crash"
            5 -> return "nativeCrash"
            6 -> return "anr"
            7 -> return "initializationFailure"
            8 -> return "permissionChange"
            9 -> return "excessiveResourceUsage"
            10 -> return "userRequested"
            11 -> return "userStopped"
            12 -> return "dependencyDied"
            13 -> return "other"
            14 -> return "freezer"
            15 -> return "packageStateChange"
            16 -> return "packageUpdated"
        }
        return "unknown"
    }
}
