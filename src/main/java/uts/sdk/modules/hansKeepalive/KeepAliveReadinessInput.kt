/*
 * Raw device and notification state that the readiness policy scores; a null channel state means
 * unknown and raises no issue.
 */
package uts.sdk.modules.hansKeepalive

data class KeepAliveReadinessInput(
    val notificationPermission: String,
    val notificationsEnabled: Boolean,
    val notificationChannelEnabled: Boolean?,
    val backgroundRestricted: Boolean,
    val ignoringBatteryOptimizations: Boolean,
    val standbyBucket: String,
    val powerSaveMode: Boolean,
    val deviceIdleMode: Boolean,
    val manufacturerSetupRecommended: Boolean,
)
