package uts.sdk.modules.hansKeepalive

object AppStandbyBucketNames {
	fun fromValue(value: Int?): String {
		if (value == 5) return "exempted";
		if (value == 10) return "active";
		if (value == 20) return "workingSet";
		if (value == 30) return "frequent";
		if (value == 40) return "rare";
		if (value == 45) return "restricted";
		if (value == 50) return "never";
		// Null and any value not listed here map to "unknown".
		return "unknown";
	}
}
