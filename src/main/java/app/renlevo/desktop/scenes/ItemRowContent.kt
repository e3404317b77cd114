/*
 * Renders one result row of the write step inside a lazy list. renderItem looks up the row by
 * index in the shared rows list, then picks an icon and a tint from the row's written and failed
 * state. It shows the label above an outcome message. Written rows describe what was produced;
 * other rows show the write error, then the row error, then a note that the row was skipped.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.MacWordingFilter

/** Result row of the write step: status icon, row label and the outcome message. */
class ItemRowContent(
    private val rows: List<LibraryDoctorController.Row>,
    private val colors: DesktopColors,
) {
    /**
     * The lazy list supplies the index, which must lie within rows, because rows[index] throws
     * otherwise.
     */
    val renderItem: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val row = rows[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            // Either error marks the row as failed. Written is checked first in both whens, so a
            // written row that also carries an error still gets the check icon and the good tint.
            val failed = row.writeError != null || row.error != null
            Icon(
                imageVector = when {
                    row.written -> Icons.Filled.CheckCircle
                    failed -> Icons.Filled.Cancel
                    else -> Icons.Filled.RemoveCircleOutline
                },
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = when {
                    row.written -> colors.statusGood
                    failed -> colors.destructive
                    else -> colors.textTertiary
                },
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = row.label,
                    color = colors.textPrimary,
                    style = AppTypography.Typography.titleStyle,
                )
                // The branch order decides the message. A written row with both trash and lyrics
                // set reads as moved to the Trash. When trashedTo is null, the text ends with a
                // full stop and names no destination.
                val message = when {
                    row.written -> when {
                        row.trash != null ->
                            MacWordingFilter.sanitize(row.trashedTo?.let { "Moved to the Trash: $it" } ?: "Moved to the Trash.")
                        row.coverFile != null -> "Image file created."
                        // Both this branch and the next have lyrics non-null, so replacing must be
                        // tested first to tell a replacement from a creation.
                        row.lyrics?.replacing != null -> "Lyrics file replaced."
                        row.lyrics != null -> "Lyrics file created."
                        else -> "Tags written to the file."
                    }
                    else -> row.writeError ?: row.error ?: "Skipped (not selected)."
                }
                // Only writeError turns the message red. A row with just error shows the error in
                // the secondary colour, while its icon still uses the destructive tint.
                Text(
                    text = message,
                    color = if (row.writeError != null) colors.destructive else colors.textSecondary,
                    style = AppTypography.Typography.subtitleStyle,
                )
            }
        }
    }
}
