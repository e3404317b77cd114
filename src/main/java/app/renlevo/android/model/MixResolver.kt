/*
 * Picks a time-of-day mix. It indexes mixes by their time-of-day slot and chooses the slot for the
 * current hour, or the nearest earlier one that exists, and builds the title shown for that
 * choice.
 */
package app.renlevo.android.model

object MixResolver {
    private val timesOfDay = listOf("morning", "afternoon", "evening", "night")

    fun <T : Mix> indexByTimeOfDay(mixes: List<T>): Map<String, T> =
        buildMap {
            mixes.forEach { mix ->
                val key = mix.tag.takeIf { it.kind().equals("timeofday", true) }
                    ?.detail()
                    ?.lowercase()
                    ?.takeIf { it in timesOfDay }
                // putIfAbsent keeps the first mix for each slot, so later duplicates are ignored.
                if (key != null) putIfAbsent(key, mix)
            }
        }

    fun <T : Mix> pickMixFromList(mixes: List<T>, localHour: Int): MixChoice<T>? =
        pickMixFromMap(indexByTimeOfDay(mixes), localHour)

    fun <T : Mix> pickMixFromMap(index: Map<String, T>, localHour: Int): MixChoice<T>? {
        // Fewer than two distinct slots gives no choice at all.
        if (index.keys.count { it in timesOfDay } < 2) return null
        val preferred = ScheduleHelper.partOfDay(localHour)
        val key = nearestAvailable(preferred, index.keys) ?: return null
        return MixChoice(index[key] ?: return null, key, preferred)
    }

    /** Walks back through the day from [preferred] to the first slot present in [available]. */
    fun nearestAvailable(preferred: String, available: Set<String>): String? {
        // A preferred value outside the four slots yields null.
        val start = timesOfDay.indexOf(preferred).takeIf { it >= 0 } ?: return null
        for (step in timesOfDay.indices) {
            // Steps backward and wraps around. For example, with "afternoon" preferred and only
            // evening and night present, it checks afternoon, then morning, then night.
            val key = timesOfDay[(start - step + timesOfDay.size) % timesOfDay.size]
            if (key in available) return key
        }
        return null
    }

    /**
     * Any unrecognised slot is labelled "Night".
     */
    fun timeOfDayLabel(slot: String): String = when (slot.lowercase()) {
        "morning" -> "Morning"
        "afternoon" -> "Afternoon"
        "evening" -> "Evening"
        else -> "Night"
    }

    fun mixTitle(label: String): String = "Mix for now · $label"
    fun titleFor(choice: MixChoice<*>): String = mixTitle(timeOfDayLabel(choice.slot))
}
