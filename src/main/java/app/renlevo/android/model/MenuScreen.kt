/*
 * Describes each place a song menu can appear as an enum entry carrying an isPlayerMenu flag, and
 * gives each entry a fixed, ordered list of menu items. The lists are private companion values
 * built once and holding actions, dividers, named extras and conditional dividers. getItems picks
 * an entry's list through an exhaustive when. getActions reduces that list to its plain actions
 * only. Order inside each list is the display order, so moving an element moves it on screen.
 */
package app.renlevo.android.model

/** Menu items shown on each menu screen */
enum class MenuScreen(
  val isPlayerMenu: Boolean,
) {
  /**
   * The only entry not prefixed DESKTOP; its list has no separators at all, so its groups are set
   * apart by order alone.
   */
  PHONE_SONG_MENU(
    isPlayerMenu = false,
  ),
  DESKTOP_SONG_MENU(
    isPlayerMenu = false,
  ),
  DESKTOP_SONGS_TABLE(
    isPlayerMenu = false,
  ),
  /**
   * This and the next two entries are the only ones with isPlayerMenu true; the other five entries
   * are false.
   */
  DESKTOP_NOW_PLAYING(
    isPlayerMenu = true,
  ),
  DESKTOP_PLAYER_BAR(
    isPlayerMenu = true,
  ),
  DESKTOP_MINI_PLAYER(
    isPlayerMenu = true,
  ),
  DESKTOP_DOWNLOADED_SONG(
    isPlayerMenu = false,
  ),
  DESKTOP_DOWNLOADS_ROW(
    isPlayerMenu = false,
  ),
  /**
   * The semicolon ends the entry list and is required before the companion object and member
   * functions that follow.
   */
  ;

  companion object {
    /**
     * Wraps a MenuAction in SongMenuItem.Action, the one item type getActions unwraps, so every
     * item built here shows up in getActions while dividers and extras do not.
     */
    private fun createAction(action: MenuAction): SongMenuItem = SongMenuItem.Action(action)

    /**
     * A single shared SongMenuItem.Divider value reused in every list below; since it is not an
     * Action, getActions drops it.
     */
    private val separator: SongMenuItem = SongMenuItem.Divider

    /**
     * 26 items in all; the two Extra entries are dropped by getActions, so PHONE_SONG_MENU yields
     * 24 actions.
     */
    private val phoneSongMenuItems: List<SongMenuItem> = listOf(

      // ===== Library / Playback =====
      createAction(MenuAction.SAVE_TO_LIBRARY),
      createAction(MenuAction.PLAY),
      createAction(MenuAction.PLAY_NEXT),
      createAction(MenuAction.ADD_TO_QUEUE),
      createAction(MenuAction.PREVIEW),
      createAction(MenuAction.COPY_SHARE_LINK),
      createAction(MenuAction.SHUFFLE),
      createAction(MenuAction.INSTANT_MIX),

      // ===== Navigation =====
      createAction(MenuAction.SHOW_ALBUM),
      createAction(MenuAction.SHOW_ARTIST),
      createAction(MenuAction.SHOW_ON_LASTFM),
      createAction(MenuAction.SHOW_ON_MUSICBRAINZ),

      // ===== Library meta =====
      createAction(MenuAction.FAVORITE),

      // ===== Playlist =====
      createAction(MenuAction.ADD_TO_PLAYLIST),
      createAction(MenuAction.PLAY_FROM_PLAYLIST),
      createAction(MenuAction.SONG_PATH),
      createAction(MenuAction.SONG_PATH_TO_HERE),

      // ===== Info / prefs =====
      createAction(MenuAction.GET_INFO),
      createAction(MenuAction.RATE),

      // ===== Misc actions =====
      createAction(MenuAction.DOWNLOAD),
      SongMenuItem.Extra("neverShuffleArtist"),
      SongMenuItem.Extra("neverReport"),
      createAction(MenuAction.SKIP_WHEN_ALBUM_PLAYS),
      createAction(MenuAction.SNOOZE),

      // ===== Lyrics =====
      createAction(MenuAction.REFRESH_LYRICS),
      createAction(MenuAction.FLAG_LYRICS)
    )

    /**
     * Besides plain separators, this list holds two conditional dividers, each placed directly
     * before the item it names: DividerIf before SEND_TO_ROCKBOX and DividerIfExtra before the
     * neverReport extra. Keep each pair adjacent when reordering.
     */
    private val desktopSongMenuItems: List<SongMenuItem> = listOf(
      // Save / Library
      createAction(MenuAction.SAVE_TO_LIBRARY),

      separator,

      // Playback
      createAction(MenuAction.PLAY),
      createAction(MenuAction.SHUFFLE),
      createAction(MenuAction.INSTANT_MIX),

      separator,

      // Queue
      createAction(MenuAction.PLAY_NEXT),
      createAction(MenuAction.ADD_TO_QUEUE),
      createAction(MenuAction.PREVIEW),

      separator,

      // Playlist
      createAction(MenuAction.ADD_TO_PLAYLIST),
      createAction(MenuAction.PLAY_FROM_PLAYLIST),
      createAction(MenuAction.SONG_PATH),
      createAction(MenuAction.SONG_PATH_TO_HERE),
      createAction(MenuAction.GET_INFO),
      createAction(MenuAction.REMOVE_FROM_PLAYLIST),

      separator,

      // Navigation
      createAction(MenuAction.SHOW_ALBUM),
      createAction(MenuAction.SHOW_ARTIST),

      separator,

      // Library meta
      createAction(MenuAction.FAVORITE),
      createAction(MenuAction.RATE),
      createAction(MenuAction.REFRESH_LYRICS),
      createAction(MenuAction.FLAG_LYRICS),

      separator,

      // File / device
      createAction(MenuAction.SHOW_IN_FINDER),
      createAction(MenuAction.DOWNLOAD),
      SongMenuItem.Extra("editMetadata"),
      SongMenuItem.DividerIf(MenuAction.SEND_TO_ROCKBOX),
      createAction(MenuAction.SEND_TO_ROCKBOX),

      // Share / external
      separator,
      createAction(MenuAction.COPY_SHARE_LINK),
      createAction(MenuAction.SHOW_ON_LASTFM),
      createAction(MenuAction.SHOW_ON_MUSICBRAINZ),

      // Preferences
      SongMenuItem.DividerIfExtra("neverReport"),
      SongMenuItem.Extra("neverReport"),
      createAction(MenuAction.SKIP_WHEN_ALBUM_PLAYS),
      createAction(MenuAction.SNOOZE)
    )

    /**
     * RATE follows the playlist group with no separator between them, and the navigation and
     * lyrics groups are likewise joined without one.
     */
    private val songsTableItems: List<SongMenuItem> = listOf(
      // 🎧 Save / Library
      createAction(MenuAction.SAVE_TO_LIBRARY),

      separator,

      // 🎧 Playback
      createAction(MenuAction.PLAY),

      separator,

      // 🎧 Queue
      createAction(MenuAction.PLAY_NEXT),
      createAction(MenuAction.ADD_TO_QUEUE),

      separator,

      // 🎧 Playlist
      createAction(MenuAction.ADD_TO_PLAYLIST),
      createAction(MenuAction.PLAY_FROM_PLAYLIST),
      createAction(MenuAction.SONG_PATH),
      createAction(MenuAction.SONG_PATH_TO_HERE),

      // 🎧 Rating
      createAction(MenuAction.RATE),

      separator,

      // 🎧 Navigation
      createAction(MenuAction.SHOW_ALBUM),
      createAction(MenuAction.SHOW_ARTIST),
      createAction(MenuAction.SHOW_ON_MUSICBRAINZ),

      // 🎧 Lyrics
      createAction(MenuAction.REFRESH_LYRICS),
      createAction(MenuAction.FLAG_LYRICS)
    )

    /**
     * Contains no separators or extras, so getItems and getActions return the same 10 actions in
     * the same order for DESKTOP_NOW_PLAYING.
     */
    private val nowPlayingItems: List<SongMenuItem> = listOf(
      // Metadata / library actions
      createAction(MenuAction.FAVORITE),
      createAction(MenuAction.RATE),
      createAction(MenuAction.ADD_TO_PLAYLIST),

      // Navigation
      createAction(MenuAction.SHOW_ARTIST),
      createAction(MenuAction.SHOW_ALBUM),

      // Metadata
      createAction(MenuAction.REFRESH_LYRICS),
      createAction(MenuAction.FLAG_LYRICS),

      // Share / external
      createAction(MenuAction.COPY_SHARE_LINK),
      createAction(MenuAction.SHOW_ON_LASTFM),
      createAction(MenuAction.SHOW_ON_MUSICBRAINZ)
    )

    /**
     * Also free of separators, so its 9 items are all actions; compared with the now-playing list
     * it drops the two external-site actions and adds INSTANT_MIX.
     */
    private val playerBarItems: List<SongMenuItem> = listOf(
      // Library / metadata
      createAction(MenuAction.FAVORITE),
      createAction(MenuAction.RATE),

      // Navigation
      createAction(MenuAction.SHOW_ARTIST),
      createAction(MenuAction.SHOW_ALBUM),

      // Metadata
      createAction(MenuAction.REFRESH_LYRICS),
      createAction(MenuAction.FLAG_LYRICS),

      // Share / playlist
      createAction(MenuAction.COPY_SHARE_LINK),
      createAction(MenuAction.ADD_TO_PLAYLIST),
      createAction(MenuAction.INSTANT_MIX)
    )

    /**
     * 11 items: 9 actions split into three groups by the two separators.
     */
    private val miniPlayerItems: List<SongMenuItem> = listOf(
      // Playlist / navigation
      createAction(MenuAction.ADD_TO_PLAYLIST),

      createAction(MenuAction.SHOW_ALBUM),
      createAction(MenuAction.SHOW_ARTIST),

      // Lyrics
      createAction(MenuAction.REFRESH_LYRICS),
      createAction(MenuAction.FLAG_LYRICS),

      separator,

      // Metadata
      createAction(MenuAction.FAVORITE),
      createAction(MenuAction.RATE),

      separator,

      // External
      createAction(MenuAction.SHOW_ON_LASTFM),
      createAction(MenuAction.SHOW_ON_MUSICBRAINZ)
    )

    /**
     * Example: getItems for DESKTOP_DOWNLOADED_SONG returns 5 items, and getActions returns PLAY,
     * PLAY_NEXT, ADD_TO_QUEUE, DOWNLOAD with the separator removed.
     */
    private val downloadedSongItems: List<SongMenuItem> = listOf(
      // Playback
      createAction(MenuAction.PLAY),
      createAction(MenuAction.PLAY_NEXT),
      createAction(MenuAction.ADD_TO_QUEUE),

      separator,

      // Management
      createAction(MenuAction.DOWNLOAD)
    )

    /**
     * The element type is given on listOf instead of on the property, so the property is still
     * inferred as List<SongMenuItem>.
     */
    private val downloadsRowItems = listOf<SongMenuItem>(
      // Playback
      createAction(MenuAction.PLAY),
      createAction(MenuAction.PLAY_NEXT),
      createAction(MenuAction.ADD_TO_QUEUE),

      // Navigation
      createAction(MenuAction.SHOW_ALBUM),

      separator,

      createAction(MenuAction.DOWNLOAD)
    )
  }

  /**
   * The when covers all eight entries with no else branch, so adding an entry fails to compile
   * until it gets a branch here. Each call returns the same list built at companion
   * initialization, not a fresh copy.
   */
  fun getItems(): List<SongMenuItem> = when (this) {
    PHONE_SONG_MENU -> phoneSongMenuItems
    DESKTOP_SONG_MENU -> desktopSongMenuItems
    DESKTOP_SONGS_TABLE -> songsTableItems
    DESKTOP_NOW_PLAYING -> nowPlayingItems
    DESKTOP_PLAYER_BAR -> playerBarItems
    DESKTOP_MINI_PLAYER -> miniPlayerItems
    DESKTOP_DOWNLOADED_SONG -> downloadedSongItems
    DESKTOP_DOWNLOADS_ROW -> downloadsRowItems
  }

  // Only plain action items contribute; dividers and extras are skipped
  fun getActions(): List<MenuAction> =
    getItems().mapNotNull { (it as? SongMenuItem.Action)?.action }

}
