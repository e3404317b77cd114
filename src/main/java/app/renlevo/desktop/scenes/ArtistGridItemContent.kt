/*
 * Renders one artist tile in a lazy grid: a card wrapped in a context menu whose entries call back
 * into the constructor's handlers. content(i) looks up the artist by index, builds the menu as a
 * list of items and dividers, then draws the card inside a grid-tile cell. When onToggleShuffle is
 * null the shuffle toggle is left out, and when onOpenExternal is null all external links are left
 * out.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.renlevo.android.api.MediaKind
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ExclusionScope
import app.renlevo.android.model.ExternalLinks
import app.renlevo.android.model.HomePinUtils
import app.renlevo.android.model.MusicBrainzLinks
import app.renlevo.android.model.MusicBrainzLinks.MusicBrainzEntityType
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.ScrobbleGate

class ArtistGridItemContent(
    private val artists: List<Artist>,
    private val onPlay: (Artist) -> Unit,
    private val onOpenArtist: (Artist) -> Unit,
    private val onToggleShuffle: ((Artist) -> Unit)?,
    private val isShuffleIncluded: (Artist) -> Boolean,
    private val onOpenExternal: ((String) -> Unit)?,
    private val coverContent: @Composable (name: String, modifier: Modifier) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.content(i: Int) {
        // List indexing throws when i is outside 0 until artists.size, so the grid's item count
        // must match this list.
        val artist = artists[i]
        ActionableContainer.CapsuleButton(
            menuEntries = {
                buildList<MenuEntry> {
                    // The divider only follows the library entry when there is one
                    SaveToLibraryMenu.createMenuItem(artist.id, MediaKind.ARTIST)?.let {
                        add(it)
                        add(MenuEntry.MenuDivider)
                    }
                    add(MenuEntry.MenuItem("Play") { onPlay(artist) })
                    add(MenuEntry.MenuItem("Open Artist") { onOpenArtist(artist) })
                    add(HomePinMenu.buildPinMenu(HomePinUtils.artistToPin(artist)))
                    add(MenuEntry.MenuDivider)
                    onToggleShuffle?.let { toggle ->
                        val included = isShuffleIncluded(artist)
                        val label = if (included) "Exclude from Shuffle" else "Include in Shuffle"
                        add(MenuEntry.MenuItem(label) { toggle(artist) })
                    }
                    // This entry is appended only when createMenuEntry returns a non-null value.
                    ShuffleContextMenu.createMenuEntry(
                        scope = ExclusionScope.ARTIST,
                        id = artist.id,
                        action = artist.name
                    )?.let { add(it) }
                    add(MenuEntry.MenuDivider)
                    onOpenExternal?.let { openExternal ->
                        val lastFmUrl = ScrobbleGate.lastFmOrNull(ExternalLinks.artistUrl(artist.name))
                        if (lastFmUrl != null) {
                            add(MenuEntry.MenuItem("Show on Last.fm") {
                                openExternal(lastFmUrl)
                            })
                        }
                        // No track id is passed, so this URL is built from the artist name alone.
                        val brainzUrl = ScrobbleGate.listenBrainzOrNull(ExternalLinks.listenBrainzTrackUrl(trackMbid = null, artistName = artist.name))
                        if (brainzUrl != null) {
                            add(MenuEntry.MenuItem("Show on ListenBrainz") {
                                openExternal(brainzUrl)
                            })
                        }
                        // Unlike the two links above, this one goes through no ScrobbleGate check
                        // and depends only on url returning non-null for the artist's
                        // musicBrainzId.
                        val mbUrl = MusicBrainzLinks.url(MusicBrainzEntityType.ARTIST, artist.musicBrainzId)
                        if (mbUrl != null) {
                            add(MenuEntry.MenuItem("Show on MusicBrainz") {
                                openExternal(mbUrl)
                            })
                        }
                    }
                }
            }
        ) {
            macGridTileCell {
                // Clicking and playing from the card route to the same handlers as the menu's Play
                // and Open Artist items.
                ArtistCardContent(
                    artist = artist,
                    artword = coverContent,
                    onArtistClick = { onOpenArtist(artist) },
                    onArtistPlay = { onPlay(artist) },
                    cachedArtistIds = emptySet(),
                    colors = DesktopThemeColors.colors,
                )
            }
        }
    }
}
