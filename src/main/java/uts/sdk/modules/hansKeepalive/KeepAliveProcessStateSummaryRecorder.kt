/*
 * Publishes the current keep-alive snapshot to the system as a process state summary on Android 11
 * and later, but only when the stored config enables it. record builds a summary from the snapshot
 * plus the caller's desired-running flag. It then encodes the summary with the codec and hands the
 * bytes to ActivityManager.
 */
package uts.sdk.modules.hansKeepalive

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

internal object KeepAliveProcessStateSummaryRecorder {
    fun record(
        context: Context,
        snapshot: KeepAliveStateMachine.Snapshot,
        desiredRunning: Boolean,
    ) {
        if (Build.VERSION.SDK_INT < 30) {
            return
        }
        // If the config fails to load, recording is skipped silently. Failures in encoding or in
        // the system call are logged instead.
        val config = try {
            KeepAliveStore.loadConfig(context)
        } catch (e: Throwable) {
            return
        }
        if (!config.processStateSummaryEnabled) {
            return
        }
        val summary = KeepAliveNativeProcessStateSummary(
            version = 1,
            status = snapshot.status,
            desiredRunning = desiredRunning,
            wakeLockHeld = snapshot.wakeLockHeld,
            wifiLockHeld = snapshot.wifiLockHeld,
            updatedAt = snapshot.updatedAt,
        )
        try {
            Api30Impl.record(
                context = context,
                value = KeepAliveProcessStateSummaryCodec.encode(summary),
            )
        } catch (error: Throwable) {
            KeepAliveRuntime.log(
                "record process state summary failed: ${error.message ?: error}",
            )
        }
    }

    /**
     * Keeps the API 30 call in its own object, reached only after the SDK check in record.
     */
    @RequiresApi(30)
    private object Api30Impl {
        fun record(
            context: Context,
            value: ByteArray,
        ) {
            // Without an ActivityManager the call returns without recording anything.
            val manager = context.getSystemService(
                Context.ACTIVITY_SERVICE,
            ) as? ActivityManager ?: return
            manager.setProcessStateSummary(value)
        }
    }
}
