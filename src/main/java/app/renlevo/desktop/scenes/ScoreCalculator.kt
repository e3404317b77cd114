package app.renlevo.desktop.scenes

import app.renlevo.android.model.DetailLevel

/**
 * Weighted score: `0f` for non-extended levels and
 * `widthWeight*width + offset + heightWeight*height` otherwise.
 */
internal object ScoreCalculator {
    fun computeScore(
        h: DetailLevel,
        widthWeight: Float,
        heightWeight: Float,
        offset: Float,
    ): Float {
        // Offset is not applied here, so a non-extended level scores 0 even with offset 5.
        if (!h.isExtended) return 0f
        // Weights 0.5 and 2, width 100, height 10, offset 1 give 50 + 1 + 20 = 71.
        return widthWeight * h.width + offset + heightWeight * h.height
    }
}
