/*
 * Scores how ready the device is to keep a background process alive. evaluate checks each input
 * field in a fixed order. For each problem it appends an issue with a code, a blocker or warning
 * severity, a settings action and a penalty. The result says whether no blocker was found, gives a
 * score of 100 minus all penalties, and carries the issues in the order they were checked.
 */
package uts.sdk.modules.hansKeepalive

internal object KeepAliveReadinessPolicy {
    fun evaluate(
        input: KeepAliveReadinessInput,
    ): KeepAliveReadinessResult {
        val issues = mutableListOf<KeepAliveNativeReadinessIssue>()

        if (input.notificationPermission !in setOf("granted", "notRequired")) {
            issues += issue(
                "notificationPermissionNotGranted",
                "blocker",
                "notificationSettings",
                25,
            )
        }
        // Only reported when permission is granted or not required, so a missing permission is
        // never also counted as disabled notifications.
        if (
            !input.notificationsEnabled &&
            input.notificationPermission in setOf("granted", "notRequired")
        ) {
            issues += issue(
                "notificationsDisabled",
                "blocker",
                "notificationSettings",
                30,
            )
        }
        // Comparing with false means a null, unknown channel state adds nothing.
        if (input.notificationChannelEnabled == false) {
            issues += issue(
                "notificationChannelDisabled",
                "blocker",
                "notificationSettings",
                25,
            )
        }
        if (input.backgroundRestricted) {
            issues += issue(
                "backgroundRestricted",
                "blocker",
                "batteryOptimizationSettings",
                30,
            )
        }
        if (!input.ignoringBatteryOptimizations) {
            issues += issue(
                "batteryOptimizationActive",
                "warning",
                "batteryOptimizationSettings",
                15,
            )
        }
        // Only the restricted and never buckets block; any other bucket name adds nothing.
        if (
            input.standbyBucket == "restricted" ||
            input.standbyBucket == "never"
        ) {
            issues += issue(
                "standbyRestricted",
                "blocker",
                "batteryOptimizationSettings",
                20,
            )
        }
        if (input.powerSaveMode) {
            issues += issue(
                "powerSaveModeActive",
                "warning",
                "batteryOptimizationSettings",
                5,
            )
        }
        if (input.deviceIdleMode) {
            issues += issue(
                "deviceIdleModeActive",
                "warning",
                "none",
                5,
            )
        }
        if (input.manufacturerSetupRecommended) {
            issues += issue(
                "manufacturerSetupRecommended",
                "warning",
                "manufacturerSettings",
                5,
            )
        }

        // Example: background restriction, active battery optimization and power save cost
        // 30+15+5, giving a score of 50 and not ready. All possible issues together sum to 135, so
        // the score is clamped to 0.
        return KeepAliveReadinessResult(
            issues.none { it.severity == "blocker" },
            (100 - issues.sumOf { it.penalty }).coerceIn(0, 100),
            issues,
        )
    }

    private fun issue(
        code: String,
        severity: String,
        action: String,
        penalty: Int,
    ): KeepAliveNativeReadinessIssue {
        return KeepAliveNativeReadinessIssue(
            code = code,
            severity = severity,
            action = action,
            penalty = penalty,
        )
    }
}
