/*
 * Draws one artist image row for a lazy list index, passing the candidate, the shared state, both
 * flags and the selection callback to ArtistImageRow.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageCandidate
import app.renlevo.desktop.librarydoctor.LibraryDoctorState

class ArtistItemContent(
    private val items: List<LibraryDoctorArtistImageCandidate>,
    private val state: LibraryDoctorState,
    private val flagOne: Boolean,
    private val flagTwo: Boolean,
    private val onSelect: (LibraryDoctorArtistImageCandidate) -> Unit,
) {
    @Composable
    fun LazyItemScope.itemContent(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val artist = items[index]
        ArtistImageRow(state, artist, flagOne, flagTwo, onSelect)
    }
}
