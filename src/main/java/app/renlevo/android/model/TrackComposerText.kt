/*
 * Gives a track's composer text, preferring displayComposer over composer contributor credits.
 */
package app.renlevo.android.model

fun composerLine(track: Track): String? =
    ComposerFormatter.formatComposers(track.displayComposer, track.contributors)
