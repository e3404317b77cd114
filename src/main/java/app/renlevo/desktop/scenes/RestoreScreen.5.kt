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

    /**
     * This gives accessibility services a button role that is marked as not actionable.
     */
    private fun disabledButtonSemantics(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Button
        semantics.disabled()
    }

    private fun noOp() {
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
