/*
 * Badge display settings whose defaults are detailed style, status words shown, and lossless depth
 * and rate hidden.
 */
package app.renlevo.android.model

data class QualityBadgeOptions(
    val style: BadgeStyle = BadgeStyle.DETAILED,
    val losslessShowsDepthAndRate: Boolean = false,
    val showsStatusWords: Boolean = true,
) {
    companion object {
        val default = QualityBadgeOptions()
    }
}
