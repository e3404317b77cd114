/*
 * Each sidebar destination is a constant carrying its display label, its Compose icon and the
 * SidebarSection it belongs to. Constants are declared in three runs, TOP, LIBRARY and BOTTOM, so
 * ordinal and entries order follow that grouping. The section argument is what records membership,
 * so moving a constant to another group means changing that argument, not just its position.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Domain
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

// ── Navigation ────────────────────────────────────────────────────────────────

enum class NavDestination(
    val label: String,
    val icon: ImageVector,
    val section: SidebarSection,
) {
    // Top
    SEARCH(        "Search",        Icons.Filled.Search,             SidebarSection.TOP),
    HOME(          "Home",          Icons.Filled.Home,               SidebarSection.TOP),
    /**
     * NOW_PLAYING closes the TOP run; a new top destination placed after it would sit among the
     * LIBRARY constants in entries order while still being marked TOP.
     */
    NOW_PLAYING(   "Now Playing",   Icons.Filled.PlayCircle,                SidebarSection.TOP),

    // Library
    ARTISTS(        "Artists",          Icons.Filled.Mic,             SidebarSection.LIBRARY),
    /**
     * COMPOSERS and GENRES share the LibraryMusic icon, so an icon does not identify a
     * destination; match on the constant or its label instead.
     */
    COMPOSERS(      "Composers",        Icons.Filled.LibraryMusic,    SidebarSection.LIBRARY),
    ALBUMS(         "Albums",           Icons.Filled.Layers,          SidebarSection.LIBRARY),
    RECENTLY_ADDED( "Recently Added",   Icons.Filled.LibraryAdd,      SidebarSection.LIBRARY),
    RECENTLY_PLAYED("Recently Played",  Icons.Filled.History,         SidebarSection.LIBRARY),
    RECENTLY_RELEASED("Recently Released", Icons.Filled.CalendarMonth, SidebarSection.LIBRARY),
    YEARS(          "Years",            Icons.Filled.DateRange,       SidebarSection.LIBRARY),
    SONGS(          "Songs",            Icons.Filled.MusicNote,       SidebarSection.LIBRARY),
    FAVORITES(      "Favorites",        Icons.Filled.Favorite,        SidebarSection.LIBRARY),
    GENRES(         "Genres",           Icons.Filled.LibraryMusic,    SidebarSection.LIBRARY),
    RECORD_LABELS(  "Record Labels",    Icons.Filled.Domain,          SidebarSection.LIBRARY),
    /**
     * The AutoMirrored icons here and on the next line flip horizontally in right-to-left layouts,
     * while the other icons keep one orientation.
     */
    PLAYLISTS(      "Playlists",        Icons.AutoMirrored.Filled.QueueMusic, SidebarSection.LIBRARY),
    SAVED_QUEUES(   "Saved Queues",     Icons.AutoMirrored.Filled.ListAlt,    SidebarSection.LIBRARY),
    /**
     * The label "Radio" differs from the constant name RADIOS, so display text must come from
     * label rather than name.
     */
    RADIOS(         "Radio",            Icons.Filled.SettingsInputAntenna, SidebarSection.LIBRARY),
    DIRECTORIES(    "Directories",      Icons.Filled.Folder,          SidebarSection.LIBRARY),
    DOWNLOADS(      "Downloads",        Icons.Filled.ArrowCircleDown, SidebarSection.LIBRARY),
    /**
     * LISTENING_STATS is the last LIBRARY constant; SETTINGS after it is the only BOTTOM entry.
     */
    LISTENING_STATS("Listening Stats",  Icons.Filled.BarChart,        SidebarSection.LIBRARY),

    // Bottom
    SETTINGS(      "Settings",      Icons.Filled.Settings,           SidebarSection.BOTTOM),
}
