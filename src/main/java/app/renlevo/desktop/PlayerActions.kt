package app.renlevo.desktop

/**
 * The menu-action handles [PlayerBar] needs from its parent: the playback
 * callbacks plus the [Destination] navigator.
 *
 * `loveCurrent` / `rateCurrent` act on the current track. `biggerText` /
 * `smallerText` / `actualSizeText` step the text size up, down, or back to
 * the actual size.
 *
 * Everything after `goTo` is optional, defaults to null and is invoked behind
 * a null-safe `?.`, so callers that don't offer those actions can omit them.
 */
class PlayerActions(
    val togglePlayPause: () -> Unit,
    val next: () -> Unit,
    val previous: () -> Unit,
    val toggleShuffle: () -> Unit,
    val cycleRepeat: () -> Unit,
    val goTo: (Destination) -> Unit,
    val refresh: (() -> Unit)? = null,
    val toggleMiniPlayer: (() -> Unit)? = null,
    val openSettings: (() -> Unit)? = null,
    val toggleAutoMix: (() -> Unit)? = null,
    val toggleFullScreen: (() -> Unit)? = null,
    val loveCurrent: (() -> Unit)? = null,
    val rateCurrent: ((Int) -> Unit)? = null,
    val closeWindow: (() -> Unit)? = null,
    val quit: (() -> Unit)? = null,
    val toggleCommandPalette: (() -> Unit)? = null,
    val back: (() -> Unit)? = null,
    val stop: (() -> Unit)? = null,
    val biggerText: (() -> Unit)? = null,
    val smallerText: (() -> Unit)? = null,
    val actualSizeText: (() -> Unit)? = null,
)
