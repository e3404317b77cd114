package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import app.renlevo.android.model.librarydoctor.TextSanitizer
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorPaths
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.TagWriteJournal
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import java.nio.file.Files
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RestoreScreen {

    // The total is clamped to 1 so an empty run does not divide by zero.
    private fun safeFraction(done: Int, total: Int): Float =
        done.toFloat() / max(total, 1)

    private fun readPreviews(state: State<LibraryDoctorController.CoverPreviews>): LibraryDoctorController.CoverPreviews {
        return state.value
    }

    private fun toDisplayText(name: String): CharSequence {
        return TextSanitizer.sanitize(name)
    }

    @Composable
    private fun ReviewChangeList(changes: List<String>, colors: DesktopColors) {
        // Only the first 12 names are shown. For 20 changes that is 12 lines followed by "and 8
        // more", and for 12 or fewer no suffix is added.
        val visible = changes.take(12)
        val text = buildString {
            // Each name goes through TextSanitizer before display and is joined one per line.
            append(visible.joinToString(separator = "\n") { name -> toDisplayText(name).toString() })
            if (changes.size > visible.size) {
                append("\nand ")
                append(changes.size - visible.size)
                append(" more")
            }
        }
        Text(text = text, color = colors.textTertiary, style = AppTypography.bodyStyle())
    }

    /**
     * The index is ignored and rows are keyed by their id alone. Ids must therefore be unique
     * within the sheet, because a lazy list rejects duplicate keys.
     */
    private fun indexedItemKey(index: Int, row: LibraryDoctorController.Row): Any {
        return row.id
    }

    @Composable
    private fun NotInThisFixLabel(
        sheet: LibraryDoctorController.Sheet,
        colors: DesktopColors,
        scope: LazyItemScope,
    ) {
        // The label reports only the count of left-out items; the items themselves follow as
        // separate rows.
        val text = "Not in this fix: " + sheet.leftOut.size
        Text(
            text = text,
            color = colors.textSecondary,
            style = AppTypography.labelStyle(),
            modifier = Modifier.padding(top = Dimens.gapTop()),
        )
    }

    /**
     * The "left-" prefix keeps these keys apart from the row ids used earlier in the same lazy
     * list. Keys must be unique across the whole list.
     */
    private fun leftItemKey(left: LibraryDoctorController.LeftOut): Any {
        return "left-" + left.id
    }

    private fun buildReviewItems(
        sheet: LibraryDoctorController.Sheet,
        colors: DesktopColors,
        openApplied: MutableMap<String, List<TagWriteRestoreResult>>,
        doctor: LibraryDoctorState,
        status: State<*>,
        scope: LazyListScope,
    ) {
        scope.items(
            count = sheet.rows.size,
            key = { index -> indexedItemKey(index, sheet.rows[index]) },
        ) { index ->
            LazyLibraryItem(
                sheet.rows[index],
                sheet,
                colors,
                openApplied,
                doctor,
                status,
            )
        }
        // The header and the left-out rows are emitted only when something was left out, so a
        // sheet without them ends right after its rows.
        if (sheet.leftOut.isNotEmpty()) {
            scope.item(key = "left-out") {
                NotInThisFixLabel(sheet, colors, this)
            }
            scope.items(
                count = sheet.leftOut.size,
                key = { index -> leftItemKey(sheet.leftOut[index]) },
                contentType = { null },
            ) { index ->
                ReportItemRowContent(sheet.leftOut[index], colors)
            }
        }
    }

    /**
     * This gives accessibility services a button role that is marked as not actionable.
     */
    private fun disabledButtonSemantics(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Button
        semantics.disabled()
    }

    private fun noOp() {
    }

    private fun launchEntryAction(doctor: LibraryDoctorState, scope: CoroutineScope) {
        // Nothing is launched when createSource returns null.
        val recent = doctor.createSource() ?: return
        // The action runs in the caller's scope, so it is cancelled along with that scope.
        scope.launch {
            doctor.applyAction(recent)
        }
    }

    private fun readLoadedPreview(
        state: State<Pair<LibraryDoctorController.CoverLoad, ImageBitmap?>>,
    ): Pair<LibraryDoctorController.CoverLoad, ImageBitmap?> {
        return state.value
    }

    private fun readBitmap(state: State<ImageBitmap?>): ImageBitmap? {
        return state.value
    }

    private fun itemKey(row: LibraryDoctorController.Row): Any {
        return row.id
    }

    private fun buildMatchList(
        sheet: LibraryDoctorController.Sheet,
        colors: DesktopColors,
        scope: LazyListScope,
    ) {
        scope.items(
            count = sheet.rows.size,
            key = { index -> itemKey(sheet.rows[index]) },
        ) { index ->
            ItemRowContent(sheet.rows[index], colors)
        }
    }
}
