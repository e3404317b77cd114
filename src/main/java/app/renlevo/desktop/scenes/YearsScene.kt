/*
 * Renders two desktop scenes for browsing albums by release year: a decade and year list, and a
 * grid of the albums in a chosen range. YearsScene picks one of four states from its inputs and,
 * on a row press, hands an AlbumDecades.YearRange to the caller, which may then show
 * YearAlbumsScene for that range. Row and message layouts are shared by private helpers, and every
 * piece reads its colours from DesktopThemeColors.colors at composition time.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/** Release years grouped by decade, each decade and year shown with its album count.
 *  Selecting a row reports its year range. */
@Composable
fun YearsScene(
    decades: List<AlbumDecades.Decade>?,
    isError: Boolean,
    onYearSelected: (AlbumDecades.YearRange) -> Unit,
) {
    val c = DesktopThemeColors.colors
    Box(Modifier.fillMaxSize().background(c.canvas)) {
        // The order of checks matters: a loaded list wins over isError, an empty list shows the
        // no-years message, and isError only matters while decades is still null; null with no
        // error shows the spinner.
        if (decades != null && decades.isNotEmpty())
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Dimens.gutter, Dimens.gutter, Dimens.gutter, Dimens.bottom),
            ) {
                // Lazy keys must be unique, so each kind of row gets its own prefix; for the 1990
                // decade the keys are "h1990", "a1990" and "y1990" … "y1999", and none collide
                // with each other.
                item(key = "title") {
                    Text(
                        "Years",
                        modifier = Modifier.padding(bottom = Dimens.medium),
                        style = AppTypography.titleLarge,
                        color = c.textPrimary,
                    )
                }
                decades.forEach { decade ->
                    item(key = "h${decade.start}") {
                        // The header builds a range with the decade's last year first, so start
                        // 1990 yields YearRange(1999, 1990) before it is turned into a short
                        // label.
                        Text(
                            AlbumDecades.shortRangeLabel(AlbumDecades.YearRange(decade.start + 9, decade.start)),
                            modifier = Modifier.padding(top = Dimens.large, bottom = Dimens.small),
                            style = AppTypography.labelLarge,
                            color = c.textSecondary,
                        )
                    }
                    item(key = "a${decade.start}") {
                        // The bold row selects the whole decade through
                        // AlbumDecades.yearRange(decade.start), while the plain rows below select
                        // a single year as a range whose two ends are equal.
                        YearsListRow(
                            text = AlbumDecades.allLabel(decade.start),
                            albums = decade.albums,
                            isBold = true,
                            onClick = { onYearSelected(AlbumDecades.yearRange(decade.start)) },
                        )
                    }
                    decade.years.forEach { row ->
                        item(key = "y${row.year}") {
                            YearsListRow(
                                text = row.year.toString(),
                                albums = row.albums,
                                isBold = false,
                                onClick = { onYearSelected(AlbumDecades.YearRange(row.year, row.year)) },
                            )
                        }
                    }
                }
            }
        else if (decades != null)
            // Reached only when decades has loaded but is empty.
            YearsMessage("No years", "None of your albums has a release year.")
        else if (isError)
            YearsMessage("Couldn't load years", null)
        else
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = c.accentSolid)
    }
}

/**
 * One pressable line of a label and its album count; isBold switches the label between SemiBold
 * and Normal weight.
 */
@Composable
private fun YearsListRow(text: String, albums: Int, isBold: Boolean, onClick: () -> Unit) {
    val c = DesktopThemeColors.colors
    // clip comes before onPress and padding, so the pressable area is shaped by the 6dp rounded
    // corners, and the padding sits inside that area, making the whole padded row respond to a
    // press.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .onPress(onClick)
            .padding(horizontal = Dimens.xsmall, vertical = Dimens.small),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(text, style = AppTypography.bodyLarge.copy(fontWeight = if (isBold) FontWeight.SemiBold else FontWeight.Normal), color = c.textPrimary)
        // The weighted spacer takes all remaining width and pushes the count to the row's right
        // edge.
        Spacer(Modifier.weight(1f))
        // Tabular figures keep the counts aligned
        Text(albums.toString(), style = AppTypography.bodyLarge.copy(fontFeatureSettings = "tnum"), color = c.textSecondary)
    }
}

/**
 * Centred title with an optional second line; a null detail leaves only the title, as in the
 * load-error case.
 */
@Composable
private fun YearsMessage(title: String, detail: String?) {
    val c = DesktopThemeColors.colors
    Column(Modifier.fillMaxSize().padding(Dimens.gutter), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = c.textPrimary, style = AppTypography.titleMedium)
        if (detail != null)
            Text(detail, modifier = Modifier.padding(top = Dimens.xsmall), color = c.textSecondary, style = AppTypography.bodyLarge)
    }
}

/** Albums released in [range], in the density-adaptive grid. [onBack] runs once the last album is composed. */
@Composable
fun YearAlbumsScene(
    range: AlbumDecades.YearRange,
    albums: List<Album>,
    isLoading: Boolean,
    emptyText: String?,
    onBack: () -> Unit,
    onAlbumSelected: (Album) -> Unit,
    onAlbumEdit: (Album) -> Unit,
    onAlbumDelete: (Album) -> Unit,
    artwork: @Composable (artId: String?, modifier: Modifier) -> Unit,
    /** The Albums grid's cells ([albumGridItem]) with the album's full menu, where the window hands them in. */
    albumCells: (androidx.compose.foundation.lazy.grid.LazyGridScope.(List<Album>) -> Unit)? = null,
) {
    val c = DesktopThemeColors.colors
    val cells = densityAdaptive(DefaultTileWidth)
    // The column count comes from densityAdaptive(DefaultTileWidth), and each tile is constrained
    // from the same DefaultTileWidth basis, so tiles and columns are sized from one width.
    LazyVerticalGrid(
        columns = cells,
        modifier = Modifier.fillMaxSize().background(c.canvas),
        contentPadding = PaddingValues(Dimens.gutter, Dimens.gutter, Dimens.gutter, Dimens.bottom),
        verticalArrangement = Arrangement.spacedBy(Dimens.medium),
        horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
    ) {
        // maxLineSpan makes the title take a whole row whatever the current column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                AlbumDecades.rangeLabel(range),
                modifier = Modifier.padding(bottom = Dimens.xsmall),
                style = AppTypography.titleLarge,
                color = c.textPrimary,
            )
        }
        // With no albums, one full-width cell shows either the spinner or the empty text, falling
        // back to "No albums" when emptyText is null, and the early return keeps any tiles from
        // being added.
        if (albums.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(Dimens.gutter), contentAlignment = Alignment.Center) {
                    if (isLoading)
                        CircularProgressIndicator(color = c.accentSolid)
                    else
                        Text(emptyText ?: "No albums", color = c.textTertiary, style = AppTypography.bodyMedium)
                }
            }
            return@LazyVerticalGrid
        }
        // When the caller supplies albumCells, it adds every album cell itself and the early
        // return skips the local tiles, including the onBack effect below.
        albumCells?.let { it(albums); return@LazyVerticalGrid }
        // Album ids serve as lazy keys, so two albums with the same id in one list break the
        // grid's uniqueness rule for keys.
        items(albums, key = { it.id }) { album ->
            if (album.id == albums.lastOrNull()?.id) {
                // The effect is keyed on the last album's id: it runs each time that cell enters
                // composition, for example after being scrolled out and back, and again for a new
                // id when the last album changes.
                LaunchedEffect(album.id) { onBack() }
            }
            MacGridTileCell(DefaultTileWidth) {
                val adaptiveModifier = Modifier.constrainWidth(densityTileWidth(DefaultTileWidth))
                AlbumTile(
                    album = album,
                    onPlay = { onAlbumSelected(album) },
                    onEdit = { onAlbumEdit(album) },
                    onDelete = { onAlbumDelete(album) },
                    artwork = artwork,
                    modifier = adaptiveModifier,
                )
            }
        }
    }
}
