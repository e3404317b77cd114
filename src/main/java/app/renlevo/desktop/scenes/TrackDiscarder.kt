/*
 * Ignores the given Track and always returns null; visible only in this file.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private object TrackDiscarder : (Track) -> Nothing? {
    override fun invoke(track: Track): Nothing? = null
}
