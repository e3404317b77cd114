/*
 * Builds badge text for a track from its format fields. The track is first classified for quality,
 * then a label is built with the given style options. No badge results when no label can be made.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.AudioClassifier
import app.renlevo.android.model.AudioFormatDetector
import app.renlevo.android.model.QualityBadgeOptions
import app.renlevo.android.model.Track

data class QualityBadgeInfo(
    val text: String,
    val lossless: Boolean,
) {
    companion object {
        fun create(
            track: Track,
            options: QualityBadgeOptions,
        ): QualityBadgeInfo? {
            val quality =
                AudioClassifier.classify(
                    track.suffix,
                    track.contentType,
                    track.bitRate,
                    track.bitDepth,
                    track.samplingRate,
                )
            // A null label makes create return null at once, so callers must handle a missing
            // badge.
            val label =
                AudioFormatDetector.buildDisplayLabel(
                    format = track.suffix,
                    quality = quality,
                    bitRateKbps = track.bitRate,
                    bitDepth = track.bitDepth,
                    sampleRateHz = track.samplingRate,
                    style = options,
                ) ?: return null
            return QualityBadgeInfo(
                text = label,
                lossless = quality.isLossless,
            )
        }
    }
}
