package app.renlevo.desktop.scenes

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress

/**
 * Exposes a progress bar's value to accessibility services as spoken text — its
 * [contentDescription] — plus a `0f..1f` [ProgressBarRangeInfo] and optional set-progress support.
 *
 * [contentDescription] is the sentence to announce; the caller owns the wording. The range-info half
 * is driven by [progress] (clamped to `[0f, 1f]`, `NaN` → `0f`).
 *
 * When [onProgressChanged] is non-null, accessibility services may set the progress; the requested
 * value is clamped into `0f..1f` before forwarding.
 */
fun Modifier.progressSemantics(
    contentDescription: String,
    progress: Float,
    onProgressChanged: ((Float) -> Unit)?,
): Modifier =
    semantics(mergeDescendants = false) {
        this.contentDescription = contentDescription
        // NaN is checked first because coerceIn returns NaN unchanged.
        progressBarRangeInfo =
            ProgressBarRangeInfo(
                current = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f),
                range = 0f..1f,
            )
        // Without a callback, no set-progress action is registered and services treat the bar as
        // read-only.
        if (onProgressChanged != null) {
            setProgress { target ->
                onProgressChanged(target.coerceIn(0f, 1f))
                // Returning true reports the request as handled.
                true
            }
        }
    }
