package app.renlevo.desktop.tui

import app.renlevo.android.model.Track

/**
 * "Guess the release year": a track is shown and you guess which year it came
 * out. Scoring is on round accuracy:
 *   exact year   -> +10
 *   within 2     -> +8
 *   otherwise    -> 0
 */
class GuessYearGame {

    var round: Round? = null
        private set
    var score = 0
        private set
    var attempts = 0
        private set
    private var streak = 0
    var bestStreak = 0
        private set

    /** Index of the option currently highlighted in the option list. */
    var index = 0

    /** The feedback from the last answer. */
    var feedback: String? = null
        private set

    /**
     * Starts a round over [pool]. Picks a random track with a year after 1900 and
     * builds up to four sorted year options, one of which is exact. Returns false
     * if no track in the pool has a usable year.
     */
    fun startRound(pool: List<Track>): Boolean {
        // A null year counts as 0, so tracks without a year are never picked.
        val candidates = pool.filter { (it.year ?: 0) > 1900 }
        val track = candidates.randomOrNull() ?: return false
        val year = track.year ?: return false
        val options = mutableSetOf(year)
        val spread = listOf(-9, -6, -4, -3, -2, 2, 3, 4, 6, 9)
        var guard = 0
        // Up to 40 draws; repeats and years outside 1901..2030 are dropped, so a round can end
        // with fewer than four options.
        while (options.size < 4 && guard++ < 40) {
            val cand = year + spread.random()
            if (cand in 1901..2030) options.add(cand)
        }
        // Sorted ascending, so the exact year's position varies.
        round = Round(track, year, options.sorted())
        index = 0
        return true
    }

    /** Submits the option under the highlight. Returns the feedback line, or null if none. */
    fun submitAnswer(): String? {
        val r = round ?: return null
        // A repeat submit returns the earlier feedback without scoring again.
        if (r.picked != null) return feedback
        // An index outside the options returns null and leaves the round unanswered.
        val pick = r.options.getOrNull(index) ?: return null
        r.picked = pick
        attempts++
        val diff = kotlin.math.abs(pick - r.answer)
        val points = when {
            diff == 0 -> 10
            // With answer 1994, picking 1996 scores 8 and 1997 scores 0.
            diff <= 2 -> 8
            else -> 0
        }
        score += points
        // Both 10 and 8 extend the streak; only a zero resets it.
        if (points > 0) {
            streak++
            bestStreak = maxOf(bestStreak, streak)
        } else {
            streak = 0
        }
        val who = listOfNotNull(r.track.title, r.track.artist).joinToString(", ")
        feedback = if (points > 0) {
            "$who. You said $pick, it was ${r.answer}. +$points"
        } else {
            "$who. You said $pick, it was ${r.answer}."
        }
        return feedback
    }

    /** Whether the current round has already been answered. */
    fun answered(): Boolean = round?.picked != null

    /** One guess-the-year round. */
    data class Round(val track: Track, val answer: Int, val options: List<Int>, var picked: Int? = null)
}
