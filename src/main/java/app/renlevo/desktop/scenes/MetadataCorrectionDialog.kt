/*
 * Shows a modal dialog for hand-editing seven metadata fields of one track and returns the edits
 * as a MetadataCorrection. Each field is text state seeded from any existing correction, and
 * LabeledField draws one row per field, writing edits back through its callback. On Save, emitSave
 * reads all seven states at once and converts them into the correction. Behind the card, a dimmed
 * full-window scrim calls onDismiss when pressed.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.MetadataCorrection
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.withContentDescription

/**
 * "Correct Song" dialog. Edits a track's metadata by hand; the result is handed to [onSave] as a
 * [MetadataCorrection]. A field saved blank is stored as null.
 */
@Composable
fun MetadataCorrectionDialog(
    trackId: String,
    /** The track's current metadata, if known; shown as placeholder text in each field. */
    track: Track?,
    /** Label for the correction when there is no [track] to build one from. */
    displayTitle: String? = null,
    /** An existing correction for this track, if any; fields pre-fill from it, and a
     * "Remove correction" action is offered when [onRemove] is given. */
    correction: MetadataCorrection?,
    onSave: (MetadataCorrection) -> Unit,
    onDismiss: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // remember has no keys, so these states are seeded once when the dialog first composes; a
    // different correction passed in later will not reset text the user is editing.
    var title by remember { mutableStateOf(correction?.title.orEmpty()) }
    var artist by remember { mutableStateOf(correction?.artist.orEmpty()) }
    var album by remember { mutableStateOf(correction?.album.orEmpty()) }
    var genre by remember { mutableStateOf(correction?.genre.orEmpty()) }
    // Numbers are kept as text so a field can be empty or half-typed; a stored year of 1999
    // becomes "1999", and a missing year becomes "".
    var year by remember { mutableStateOf(correction?.year?.toString().orEmpty()) }
    var trackNumber by remember { mutableStateOf(correction?.trackNumber?.toString().orEmpty()) }
    var discNumber by remember { mutableStateOf(correction?.discNumber?.toString().orEmpty()) }

    // Runs only when Save is pressed and reads the field states as they are at that moment.
    fun emitSave() {
        // Numeric fields go through toIntOrNull, so any text that is not a plain integer saves as
        // null rather than failing: "2004" gives 2004, while "2004a" or " 7" give null.
        onSave(
            MetadataCorrection(
                trackId = trackId,
                title = title.takeUnless { it.isBlank() },
                artist = artist.takeUnless { it.isBlank() },
                album = album.takeUnless { it.isBlank() },
                genre = genre.takeUnless { it.isBlank() },
                year = year.toIntOrNull(),
                trackNumber = trackNumber.toIntOrNull(),
                discNumber = discNumber.toIntOrNull(),
                // The track's title and artist when a track was passed, else [displayTitle].
                displayTitle = track?.let { t ->
                    val trackArtist = t.artist ?: ""
                    // For a track titled "Song" by "Band" the label is "Song · Band"; a null or
                    // blank artist leaves just "Song".
                    if (trackArtist.isBlank()) t.title else "${t.title} · $trackArtist"
                } ?: displayTitle,
            ),
        )
    }

    // Colors are read on each composition, so the dialog follows the current theme.
    val colors = DesktopThemeColors.getColors()
    // This layer covers the whole window with black at 50% alpha and centres the card on it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card has its own empty press handler, separate from the scrim's dismiss handler, so
        // a press on the card runs no action.
        Column(
            modifier = Modifier
                .width(440.dp)
                .shadow(24.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(12.dp))
                .onPress {}
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Correct Song",
                color = colors.textPrimary,
                style = AppTypography.heading,
            )

            // The value shown is the correction text, and the placeholder is the track's current
            // value; with no track, each placeholder falls back to the field label.
            LabeledField("Title", title, track?.title.orEmpty()) { title = it }
            LabeledField("Artist", artist, track?.artist.orEmpty()) { artist = it }
            LabeledField("Album", album, track?.album.orEmpty()) { album = it }
            LabeledField("Genre", genre, track?.genre.orEmpty()) { genre = it }
            // Numeric rows accept any text; the conversion to numbers happens only in emitSave.
            LabeledField("Year", year, track?.year?.toString().orEmpty()) { year = it }
            LabeledField("Track number", trackNumber, track?.trackNumber?.toString().orEmpty()) { trackNumber = it }
            LabeledField("Disc number", discNumber, track?.discNumber?.toString().orEmpty()) { discNumber = it }

            Text(
                text = "Leave a field blank to keep the original. Corrections show on this device only and are never sent to your server.",
                color = colors.textTertiary,
                style = AppTypography.hint,
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Removing a correction is offered only when there is an existing correction and
                // the caller supplied a handler for it.
                if (correction != null && onRemove != null) {
                    TextButton(onClick = onRemove) {
                        Text("Remove correction", color = colors.destructive)
                    }
                }
                // The weighted spacer takes up the free width, pushing Cancel and Save to the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Cancel", color = colors.textSecondary) }
                // Save only hands the correction to onSave and does not close the dialog itself,
                // so closing it is left to the caller.
                TextButton(onClick = { emitSave() }) {
                    Text("Save", color = colors.resolvedAccentSolid)
                }
            }
        }
    }
}

/** One labeled row; [initial] is shown as placeholder text, or the label when [initial] is blank. */
@Composable
private fun LabeledField(label: String, value: String, initial: String, onValueChange: (String) -> Unit) {
    // The row's colors come from the same theme lookup as the dialog's.
    val colors = DesktopThemeColors.getColors()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 110 dp label width lines up the text fields in every row.
        Text(label, modifier = Modifier.width(110.dp), color = colors.textSecondary)
        // weight(1f) lets the field fill the row's remaining width, and singleLine keeps each
        // value on one line.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = {
                Text(
                    text = initial.ifBlank { label },
                    color = colors.textTertiary,
                )
            },
            singleLine = true,
            // Tags each field with its own label so the rows can be told apart.
            modifier = Modifier.withContentDescription(label).weight(1f),
        )
    }
}
