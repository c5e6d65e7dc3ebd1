/*
 * Turns a native process state summary into a short pipe-separated UTF-8 record and back. encode
 * maps the status to a one-letter code, each boolean to 1 or 0 and the update time to base 36,
 * then joins the six fields behind a fixed tag. decode reverses each step and returns null on
 * anything it cannot read.
 */
package uts.sdk.modules.hansKeepalive

// Compact pipe-separated encoding that fits Android's 128 byte process state summary limit.
internal object KeepAliveProcessStateSummaryCodec {
    private const val PREFIX = "hka1"
    fun encode(
        summary: KeepAliveNativeProcessStateSummary,
    ): ByteArray {
        // Example: running, desired true, wake lock held, no wifi lock and updatedAt 1000 give
        // hka1|r|1|1|0|rs, since 1000 is 27*36+28.
        val encoded = listOf(
            PREFIX,
            statusCode(summary.status),
            flag(summary.desiredRunning),
            flag(summary.wakeLockHeld),
            flag(summary.wifiLockHeld),
            summary.updatedAt.toString(36),
        ).joinToString("|")
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        // Throws IllegalStateException when the record is too long, so callers must be ready to
        // catch it.
        check(bytes.size <= 128) {
            "process state summary exceeds Android's 128 byte limit"
        }
        return bytes
    }

    fun decode(
        value: ByteArray?,
    ): KeepAliveNativeProcessStateSummary? {
        // Null, empty and oversized input are rejected before any parsing.
        if (value == null || value.isEmpty() || value.size > 128) {
            return null
        }
        val parts = try {
            String(value, Charsets.UTF_8).split('|')
        } catch (e: Throwable) {
            return null
        }
        if (
            parts.size != 6 ||
            parts[0] != PREFIX
        ) {
            return null
        }
        // Each field must match exactly: an unknown status letter or a flag other than 0 or 1
        // rejects the whole record.
        val status = statusName(parts[1]) ?: return null
        val desiredRunning = parseFlag(parts[2]) ?: return null
        val wakeLockHeld = parseFlag(parts[3]) ?: return null
        val wifiLockHeld = parseFlag(parts[4]) ?: return null
        // A timestamp that is not valid base 36, or is negative, also yields null.
        val updatedAt = parts[5].toLongOrNull(36)?.takeIf { it >= 0 }
            ?: return null
        // The version is not stored in the record, so decode always reports 1.
        return KeepAliveNativeProcessStateSummary(
            version = 1,
            status = status,
            desiredRunning = desiredRunning,
            wakeLockHeld = wakeLockHeld,
            wifiLockHeld = wifiLockHeld,
            updatedAt = updatedAt,
        )
    }

    private fun statusCode(
        status: String,
    ): String {
        // Only these five statuses can be encoded and any other throws; statusName below must stay
        // the exact inverse of this mapping.
        return when (status) {
            "starting" -> "a"
            "running" -> "r"
            "stopping" -> "p"
            "stopped" -> "o"
            "failed" -> "f"
            else -> throw IllegalStateException(
                "unsupported process state summary status: $status",
            )
        }
    }

    private fun statusName(
        code: String,
    ): String? {
        return when (code) {
            "a" -> "starting"
            "r" -> "running"
            "p" -> "stopping"
            "o" -> "stopped"
            "f" -> "failed"
            else -> null
        }
    }

    private fun flag(
        value: Boolean,
    ): String {
        return if (value) "1" else "0"
    }

    private fun parseFlag(
        value: String,
    ): Boolean? {
        return when (value) {
            "1" -> true
            "0" -> false
            else -> null
        }
    }
}
