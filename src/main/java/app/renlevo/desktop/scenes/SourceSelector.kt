package app.renlevo.desktop.scenes

import app.renlevo.android.model.SourcePreference

/**
 * Seam for the AutoMix seed-source menu.
 *
 *  - [selected]: the source the selection is currently reading from.
 *  - [onSelect]: picks a source.
 */
class SourceSelector(
    val selected: () -> SourcePreference,
    val onSelect: (SourcePreference) -> Unit,
)
