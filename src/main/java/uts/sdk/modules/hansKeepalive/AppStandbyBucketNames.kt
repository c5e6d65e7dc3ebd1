/*
 * Maps a nullable standby bucket integer to a fixed string label; checks run in order, and the
 * first match wins.
 */
package uts.sdk.modules.hansKeepalive

import android.app.usage.UsageStatsManager

object AppStandbyBucketNames {
	fun fromValue(value: Int?): String {
		if (value == 5) return "exempted";
		if (value == UsageStatsManager.STANDBY_BUCKET_ACTIVE) return "active";
		if (value == UsageStatsManager.STANDBY_BUCKET_WORKING_SET) return "workingSet";
		if (value == UsageStatsManager.STANDBY_BUCKET_FREQUENT) return "frequent";
		if (value == UsageStatsManager.STANDBY_BUCKET_RARE) return "rare";
		if (value == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) return "restricted";
		if (value == 50) return "never";
		// Reached for null or any unmatched value.
		return "unknown";
	}
}
