package app.renlevo.desktop.scenes

/**
 * A time range. [title] is its display label; [cacheKey] identifies the range as a cache key.
 */
enum class TimeRange(val title: String, val cacheKey: String) {
    /**
     * Changing a cacheKey stops earlier cached entries for that range from matching.
     */
    WEEK("Week", "week"),
    MONTH("Month", "month"),
    YEAR("Year", "year"),
    ALL_TIME("All Time", "allTime"),
}
