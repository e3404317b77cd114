/*
 * Supplies the per-index content of a lazy findings list. Each item is delegated to
 * LibraryDoctorScene.FindingCard, and the remaining constructor values are passed through
 * unchanged.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import java.nio.file.Path

/** Item content of the findings list; tells each row whether its finding covers [albumId]. */
class LazyFindingItems(
    private val findings: List<LibraryDoctorFinding>,
    private val state: LibraryDoctorState,
    private val albumId: String?,
    private val flag: Boolean,
    private val content: @Composable (String?, Modifier) -> Unit,
    private val selectPaths: (String) -> Unit,
    private val toggleAll: (String) -> Unit,
    private val checkableState: () -> Path?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val finding = findings[index]
        // The third argument is true only when albumId is non-null and appears in the finding's
        // albumIds. A null albumId gives false for every row.
        LibraryDoctorScene.FindingCard(state, finding, albumId != null && finding.albumIds.contains(albumId), flag, content, selectPaths, toggleAll, checkableState)
    }
}
