package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.AlbumKeyField
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorAlbumPart
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

object LibraryDoctorActions {

 /**
  * Lays out a table with a label column followed by one column per album. The rows line up only
  * because every column emits the same sequence (header, artist, then keyFieldsToShow in the same
  * order) with the same 6.dp spacing. With an empty album list, only the label column appears,
  * listing just the mismatched fields.
  */
 @Composable
 private fun renderKeyFieldTable(albums: List<LibraryDoctorAlbumPart>, mismatch: Set<AlbumKeyField>) {
     val colors = DesktopThemeColors.current()

     // Mismatched fields and fields set on any album; the artist id only when it is mismatched.
     val keyFieldsToShow = AlbumKeyField.entries.filter { field ->
         mismatch.contains(field) || albums.any { it.valueOf(field) != null }
     }.filter { field ->
         if (field == AlbumKeyField.ARTIST_ID) mismatch.contains(AlbumKeyField.ARTIST_ID) else true
     }

     // Horizontal scrolling keeps every column at its natural width when there are many albums,
     // instead of squeezing them.
     Row(
         horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.d()),
         verticalAlignment = Alignment.Top,
         modifier = Modifier
             .horizontalScroll(rememberScrollState())
             .padding(vertical = 2.dp)
     ) {
         Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
             Text(
                 text = "Album field",
                 color = colors.textSecondary,
                 style = AppTypography.Typography.h(),
             )
             Text(
                 text = "Album artist",
                 color = colors.textPrimary,
                 style = AppTypography.Typography.h().copy(fontWeight = FontWeight.SemiBold),
             )
             // This must iterate the same list in the same order as the album columns, or labels
             // and values would drift apart.
             keyFieldsToShow.forEach { field ->
                 Text(
                     text = field.title,
                     color = colors.textPrimary,
                     style = AppTypography.Typography.h().copy(fontWeight = FontWeight.SemiBold),
                 )
             }
         }

         albums.forEachIndexed { index, album ->
             Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                 // The column number is 1-based, so the first album reads "Album 1 (tracks: 12)"
                 // for twelve tracks.
                 Text(
                     text = "Album ${index + 1} (tracks: ${album.trackCount})",
                     color = colors.textSecondary,
                     style = AppTypography.Typography.h(),
                 )
                 Text(
                     text = album.artist,
                     color = colors.textPrimary,
                     style = AppTypography.Typography.h(),
                 )
                 keyFieldsToShow.forEach { field ->
                     val value = album.valueOf(field)
                     // Only non-null values are abbreviated; a missing value shows as "none".
                     val displayValue = value?.let { DoctorMessages.instance.abbreviateAlbumId(it, field) } ?: "none"
                     if (mismatch.contains(field)) {
                         // The highlight adds only horizontal padding, so this cell stays as tall
                         // as its neighbours and the rows stay aligned.
                         Text(
                             text = displayValue,
                             color = colors.destructive,
                             style = AppTypography.Typography.h().copy(fontWeight = FontWeight.SemiBold),
                             modifier = Modifier
                                 .clip(RoundedCornerShape(4.dp))
                                 .background(color = colors.destructive.copy(alpha = 0.12f))
                                 .padding(horizontal = 4.dp, vertical = 0.dp)
                         )
                     } else {
                         Text(
                             text = displayValue,
                             color = colors.textPrimary,
                             style = AppTypography.Typography.h(),
                         )
                     }
                 }
             }
         }
     }
 }
}
