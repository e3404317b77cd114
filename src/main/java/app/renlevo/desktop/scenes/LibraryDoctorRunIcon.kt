/*
 * Maps a library fix run's progress state to one small status glyph: a spinner while waiting,
 * otherwise a 16dp icon tinted from the current desktop theme colours. Finished fix runs branch on
 * their verification outcome, scan runs on whether a scan happened, and lyrics runs on whether any
 * items were left unserved. The drawn icons pass a null content description, so they carry no
 * accessibility label of their own.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryFixRunner

// Status icon for a library fix run: a spinner while it waits, otherwise an icon
// reflecting the run's outcome.
@Composable
internal fun RunIcon(run: LibraryFixRunner.Run) {
    // Green statusGood marks success, statusWarn marks problems or unknown results, textSecondary
    // marks a restore, and accentSolid colours the spinner.
    val colors = DesktopThemeColors.current
    // Each branch draws exactly one element. For a lyrics run, an empty notServed list gives a
    // green check, and even one unserved entry gives the warning Error icon.
    when (val s = run.state) {
        // Waiting is matched by equality rather than with is, and its spinner is drawn at 14dp
        // with a 2dp stroke, slightly smaller than the 16dp icons.
        LibraryFixRunner.RunProgress.Waiting ->
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = colors.accentSolid,
                strokeWidth = 2.dp,
            )
        is LibraryFixRunner.RunProgress.Done -> when (val o = s.verification) {
            is LibraryDoctorOutcome.Fixed -> Icon(
                Icons.Filled.CheckCircle,
                null,
                modifier = Modifier.size(16.dp),
                tint = colors.statusGood,
            )
            is LibraryDoctorOutcome.StillDiffers ->
                if (run.kind is LibraryFixRunner.RunKind.Restore)
                    // A StillDiffers outcome after a Restore run gets a neutral Undo icon, while
                    // any other run kind gets the warning Error icon. Verification outcomes other
                    // than Fixed and StillDiffers fall through to HelpOutline.
                    Icon(
                        Icons.Filled.Undo,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textSecondary,
                    )
                else Icon(
                    Icons.Filled.Error,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.statusWarn,
                )
            else -> Icon(
                Icons.Filled.HelpOutline, null,
                modifier = Modifier.size(16.dp), tint = colors.statusWarn,
            )
        }
        is LibraryFixRunner.RunProgress.ScanDone ->
            if (s.scanned) Icon(
                Icons.Filled.CheckCircle,
                null,
                modifier = Modifier.size(16.dp),
                tint = colors.statusGood,
            ) else Icon(
                Icons.Filled.HelpOutline, null,
                modifier = Modifier.size(16.dp), tint = colors.statusWarn,
            )
        is LibraryFixRunner.RunProgress.LyricsDone ->
            if (s.answer.notServed.isEmpty()) Icon(
                Icons.Filled.CheckCircle,
                null,
                modifier = Modifier.size(16.dp),
                tint = colors.statusGood,
            ) else Icon(
                Icons.Filled.Error,
                null,
                modifier = Modifier.size(16.dp),
                tint = colors.statusWarn,
            )
    }
}
