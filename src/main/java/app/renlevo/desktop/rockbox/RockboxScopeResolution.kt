/*
 * Pairs a track list with a flag marking it complete or not.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track

data class RockboxScopeResolution(
    val tracks: List<Track>,
    val isComplete: Boolean,
)
