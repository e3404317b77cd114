package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorDetail
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.ProvideFittedArtworkSlot
import app.renlevo.desktop.rememberFittedArtworkSlot
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.MacWordingFilter
import java.nio.file.Path

// Composables of the library doctor scene: the card that shows one finding, with its
// cover art, names, open-album button, details and files section, plus the helper that
// picks the album to keep.
object LibraryDoctorScene {
    @Composable
    private fun FindingCard(
        state: LibraryDoctorState,
        finding: LibraryDoctorFinding,
        selected: Boolean,
        expanded: Boolean,
        coverArt: @Composable (url: String?, modifier: Modifier) -> Unit,
        onOpenAlbum: (albumId: String) -> Unit,
        onPathChange: (String) -> Unit,
        pickPath: () -> Path?,
    ) {
        val colors = DesktopThemeColors.colors
        val cardShape = RoundedCornerShape(10.dp)
        // The 2.dp border is always present. Only its colour changes, going from transparent to
        // the accent colour when the card is selected.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(colors.elevated)
                    .border(2.dp, if (selected) colors.accentSolid else Color.Transparent, cardShape)
                    .padding(Dimens.cardPadding()),
            verticalArrangement = Arrangement.spacedBy(Dimens.stack()),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Dimens.cardPadding()),
            ) {
                val artworkSlot = rememberFittedArtworkSlot()
                Box(
                    modifier =
                        Modifier
                            .size(56.dp)
                            .clip(artworkSlot.createShape(6.dp))
                            .background(colors.inputBackground),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without a cover art id, a music-note placeholder fills the 56.dp box. The
                    // fitted slot is then created but never provided.
                    if (finding.coverArtId != null) {
                        ProvideFittedArtworkSlot(artworkSlot) {
                            FindingCoverArt(coverArt, finding)
                        }
                    } else {
                        Icon(
                            Icons.Filled.MusicNote,
                            contentDescription = null,
                            tint = colors.textTertiary,
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        finding.name,
                        color = colors.textPrimary,
                        style = AppTypography.titleSmall,
                    )
                    // An empty artist leaves out its line instead of showing a blank row.
                    if (finding.artist.isNotEmpty()) {
                        Text(
                            finding.artist,
                            color = colors.textSecondary,
                            style = AppTypography.bodySmall,
                        )
                    }
                    Text(
                        MacWordingFilter.sanitize(DoctorMessages.findingSummary(finding)),
                        color = colors.textPrimary,
                        style = AppTypography.bodySmall,
                    )
                }
                // A null keeper disables the button. The click lambda still checks for null, so it
                // never calls onOpenAlbum without an id.
                val keeper = findKeeperAlbumId(finding)
                // The lambda is remembered per keeper and onOpenAlbum, so recomposing with the
                // same inputs hands the button the same instance.
                val onClick =
                    remember(keeper, onOpenAlbum) { { if (keeper != null) onOpenAlbum(keeper) } }
                RenleVoButton(
                    text = "Open Album",
                    variant = ButtonVariant.SECONDARY,
                    onClick = onClick,
                    enabled = keeper != null,
                )
            }

            // A split shows a table where the differing fields are marked. Compilations always
            // list their parts, but duplicates list them only when there are two or more. Any
            // other detail type adds nothing here.
            when (val detail = finding.detail) {
                is LibraryDoctorDetail.Split ->
                    renderKeyFieldTable(
                        detail.parts,
                        detail.differing.toSet(),
                    )

                is LibraryDoctorDetail.Compilation -> showPartsList(detail.parts)

                is LibraryDoctorDetail.Duplicates ->
                    if (detail.parts.size > 1) {
                        showPartsList(detail.parts)
                    }

                else -> Unit
            }

            // Split advice wins when both texts exist. When neither applies, no note box is drawn.
            val note = DoctorMessages.splitAdvice(finding) ?: DoctorMessages.compilationAdvice(finding)
            if (note != null) {
                Text(
                    text = note,
                    color = colors.textPrimary,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(7.dp))
                            .background(colors.statusGood.copy(alpha = 0.14f))
                            .padding(Dimens.stack()),
                    style = AppTypography.bodySmall,
                )
            }

            // The files section is always rendered, and the expanded flag passes straight through
            // to it.
            filesSection(state, finding, expanded, onPathChange, pickPath)
        }
    }

    /**
     * The Open Album target is the keeper of a split when the split names one; otherwise it is the
     * first album id. The result is null when there is no keeper and albumIds is empty, for
     * example a duplicate finding with no ids.
     */
    private fun findKeeperAlbumId(finding: LibraryDoctorFinding): String? =
        (finding.detail as? LibraryDoctorDetail.Split)?.keeperAlbumId
            ?: finding.albumIds.firstOrNull()
}
