package app.renlevo.android.model.dlna

import kotlin.math.abs

// Conversion entre des secondes et le texte `"h:mm:ss"`.
object TimeFormatter {

    // Secondes (fractionnaires) → `"h:mm:ss"` (`%d:%02d:%02d`). Les secondes fractionnaires
    // sont tronquées ; une valeur négative ou non finie (`NaN`/`±Inf`) donne `0:00:00`.
    // Les heures ne sont PAS bornées à 23 (`178:20:00` reste intact).
    fun formatDuration(seconds: Double): String {
        // Non-fini ⇔ `abs(d)` au-delà de `Double.MAX_VALUE` (ce qui couvre `±Inf` et `NaN`) → `0:00:00`,
        // sinon troncature.
        val whole: Long = if (abs(seconds) <= Double.MAX_VALUE) seconds.coerceAtLeast(0.0).toLong() else 0L
        // Example: 3725.9 s truncates to 3725, giving h=1, m=2, s=5, which formats as "1:02:05".
        val h = whole / 3600
        val m = (whole % 3600) / 60
        val s = whole % 60
        return "%d:%02d:%02d".format(h, m, s)
    }

    // `"h:mm:ss"` (ou `"mm:ss"`) → secondes (`Double`) ; `null` si vide, `NOT_IMPLEMENTED`,
    // non-numérique, ou total non-fini/négatif. Min:sec accepté (`"m:s"` → 2 composantes) ;
    // autre forme → `null`.
    fun parseDuration(text: String): Double? {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || trimmed.equals("NOT_IMPLEMENTED", ignoreCase = true)) return null
        val parts = trimmed.split(':')
        if (parts.size !in 2..3) return null
        // `return null` inside the inline `map` returns from parseDuration itself, so one
        // non-numeric component rejects the whole text.
        val nums = parts.map { it.trim().toDoubleOrNull() ?: return null }
        // Example: "1:02:05" gives 3600 + 120 + 5 = 3725.0, and "2:30" gives 150.0.
        val total = if (nums.size == 2) nums[0] * 60 + nums[1] else nums[0] * 3600 + nums[1] * 60 + nums[2]
        // The negated comparison also rejects NaN, because every comparison with NaN is false.
        if (!(abs(total) <= Double.MAX_VALUE) || total < 0) return null
        return total
    }
}
