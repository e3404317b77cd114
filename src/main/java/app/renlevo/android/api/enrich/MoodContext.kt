package app.renlevo.android.api.enrich

/**
 * The local mood contexts. Each has a stable [rawValue] plus a fixed [title] and
 * [subtitle] for display.
 */
enum class MoodContext(
    val rawValue: String,
    val title: String,
    val subtitle: String,
) {
    /**
     * Keep each rawValue unchanged when renaming an entry, since MoodContextMixPlan.contextValue
     * exposes it as the context identifier.
     */
    SUNDAY_MORNING("sundayMorning", "Sunday Morning", "Your Sunday morning plays"),
    COMMUTE("commute", "Commute", "Your weekday commute plays"),
    WORK_HOURS("workHours", "Work Hours", "Your weekday 9 to 5 plays"),
    WEEKEND_NIGHTS("weekendNights", "Weekend Nights", "Your Friday and Saturday night plays"),
    LATE_NIGHT("lateNight", "Late Night", "Your plays after 11 PM"),
    ;
}
