/*
 * Computes the display text for one finding from its optional checked result. It then stores the
 * text in a shared MutableState, running as a suspending function of a coroutine scope.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

/** Builds the text for [finding] and stores it in [text]. */
internal class UpdateFindingTextState(
    private val state: LibraryDoctorState,
    private val finding: LibraryDoctorFinding,
    private val checked: LibraryDoctorChecker.Checked?,
    private val text: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = buildFindingText(state, finding, checked)
        // If building throws, this write is never reached and text keeps its previous value.
        writeFindingText(text, r)
    }
}
