/*
 * Holds a flat, mutable record of keepalive status that extends UTSObject so it can be handed
 * across the UTS boundary. Each constructor argument is copied into a public var of the same name.
 * Fields that can be unknown are nullable, and the non-null ones carry @JsonNotNull.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only status, notificationPermission, foregroundServiceType and updatedAt lack defaults, so
 * callers must always supply these four; every Boolean defaults to false and every nullable field
 * to null.
 */
public class KeepAliveState(
  status: String,
  serviceAlive: Boolean = false,
  desiredRunning: Boolean = false,
  wakeLockHeld: Boolean = false,
  wakeLockAcquiredAt: Number? = null,
  wakeLockTimeoutAt: Number? = null,
  wakeLockHeldDurationMs: Number? = null,
  wifiLockHeld: Boolean = false,
  wifiLockAcquiredAt: Number? = null,
  wifiLockTimeoutAt: Number? = null,
  wifiLockHeldDurationMs: Number? = null,
  notificationPermission: String,
  notificationPermissionDeclared: Boolean = false,
  notificationsEnabled: Boolean = false,
  notificationChannelEnabled: Boolean? = null,
  ignoringBatteryOptimizations: Boolean = false,
  foregroundServiceType: String,
  startedAt: Number? = null,
  updatedAt: Number,
  lastErrorCode: Number? = null,
  lastError: String? = null
) : UTSObject() {
  @JsonNotNull
  public var status: String = status

  @JsonNotNull
  public var serviceAlive: Boolean = serviceAlive

  @JsonNotNull
  public var desiredRunning: Boolean = desiredRunning

  @JsonNotNull
  public var wakeLockHeld: Boolean = wakeLockHeld

  /**
   * Nullable like the matching wifi lock fields, so a time that is not known stays null rather
   * than becoming zero.
   */
  public var wakeLockAcquiredAt: Number? = wakeLockAcquiredAt

  public var wakeLockTimeoutAt: Number? = wakeLockTimeoutAt

  public var wakeLockHeldDurationMs: Number? = wakeLockHeldDurationMs

  @JsonNotNull
  public var wifiLockHeld: Boolean = wifiLockHeld

  public var wifiLockAcquiredAt: Number? = wifiLockAcquiredAt

  public var wifiLockTimeoutAt: Number? = wifiLockTimeoutAt

  public var wifiLockHeldDurationMs: Number? = wifiLockHeldDurationMs

  @JsonNotNull
  public var notificationPermission: String = notificationPermission

  @JsonNotNull
  public var notificationPermissionDeclared: Boolean = notificationPermissionDeclared

  @JsonNotNull
  public var notificationsEnabled: Boolean = notificationsEnabled

  /**
   * Unlike notificationsEnabled this is a nullable Boolean, so null is a third value separate from
   * false.
   */
  public var notificationChannelEnabled: Boolean? = notificationChannelEnabled

  @JsonNotNull
  public var ignoringBatteryOptimizations: Boolean = ignoringBatteryOptimizations

  @JsonNotNull
  public var foregroundServiceType: String = foregroundServiceType

  public var startedAt: Number? = startedAt

  @JsonNotNull
  public var updatedAt: Number = updatedAt

  public var lastErrorCode: Number? = lastErrorCode

  public var lastError: String? = lastError
}
