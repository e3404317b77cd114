/*
 * Renders one row of the library doctor review list as a lazy list item: an optional album
 * heading, an optional new-cover header where a run starts, then the review row itself. Rows, run
 * grouping and cover previews come in through the constructor, and previews is read as Compose
 * State so the item recomposes when it changes.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.RunGrouper
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState

class LazyLibraryItem(
    private val rows: List<LibraryDoctorController.Row>,
    private val sheet: LibraryDoctorController.Sheet,
    private val colors: DesktopColors,
    private val runs: Map<Int, RunGrouper.Run>,
    private val state: LibraryDoctorState,
    private val previews: androidx.compose.runtime.State<LibraryDoctorController.CoverPreviews>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val row = rows[index]
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.small),
        ) {
            // In a batch sheet the album title shows only when it differs from the previous sheet
            // row's title; for titles A, A, B, headings appear at indexes 0 and 2, the first
            // without top padding.
            row.albumTitle.takeIf { sheet.isBatch && it != null && (index == 0 || sheet.rows[index - 1].albumTitle != it) }?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = if (index == 0) 0.dp else Dimens.Spacing.small),
                    color = colors.textPrimary,
                    style = AppTypography.Typography.label,
                )
            }
            val run = runs[index]
            val cover = row.cover
            // A cover header needs both a run entry at this index and a cover on the row.
            if (run != null && cover != null) {
                NewCoverHeader(
                    cover,
                    run,
                    previews.value.new[state.writeGate.previewKeyFor(cover)],
                )
            }
            val snapshot = previews.value
            ReviewRow(
                row,
                snapshot,
                cover?.let { state.writeGate.previewKeyFor(it) },
                remember(state, row) { SelectionToggle(state, row) },
            )
        }
    }
}
