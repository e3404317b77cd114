/*
 * Maps each quality tier to the fixed upper-case word its badge shows, one label per tier.
 */
package app.renlevo.android.model

/** Words on the simple quality badge. */
object BadgeFactory {
    fun qualityLabel(quality: LossyQuality): String = when (quality) {
        LossyQuality.HI_RES -> "HI-RES"
        LossyQuality.LOSSLESS -> "LOSSLESS"
        LossyQuality.HIGH -> "HIGH"
        LossyQuality.STANDARD -> "STANDARD"
    }
}
