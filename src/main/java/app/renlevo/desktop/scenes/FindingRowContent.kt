/*
 * Renders one row of a lazy list of skipped findings. It looks up the finding by index and shows
 * its label beside a secondary button. The button removes the finding's stored state through the
 * shared LibraryDoctorState.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorState

/** Row of a skipped finding: its name, followed by the artist when there is one, and an "Undo Skip" button. */
class FindingRowContent(private val findings: List<LibraryDoctorFinding>, private val colors: DesktopColors, private val state: LibraryDoctorState) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside findings throws IndexOutOfBoundsException, so the list's item count
        // must equal findings.size.
        val finding = findings[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
        ) {
            // For example, name "Song" with artist "" shows "Song", while artist "Band" gives
            // "Song · Band". Weight 1f lets the text fill the leftover width.
            Text(
                text = if (finding.artist.isEmpty()) finding.name else finding.name + " · " + finding.artist,
                modifier = Modifier.weight(1f),
                style = AppTypography.Typography.bodyMedium,
                color = colors.textSecondary,
            )
            // Keying remember on state and finding reuses one callback across recompositions and
            // builds a fresh one when either changes, so a click never acts on a stale finding.
            val dispatchCallback = remember(state, finding) { FindingDispatchCallback(state, finding) }
            RenleVoButton(
                text = "Undo Skip",
                variant = ButtonVariant.SECONDARY,
                onClick = dispatchCallback,
            )
        }
    }
}
