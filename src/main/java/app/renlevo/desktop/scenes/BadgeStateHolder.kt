package app.renlevo.desktop.scenes

import app.renlevo.android.model.AudioPathInputs
import app.renlevo.android.model.BadgeStyle
import kotlinx.coroutines.flow.Flow

/**
 * State sources and actions for the song path badges, injected as lambdas so
 * the holder does not depend on a concrete host.
 */
class BadgeStateHolder(
    val inputs: () -> AudioPathInputs?,
    val changes: Flow<Any>,
    val songKey: () -> String?,
    val refreshOutput: () -> Unit,
    val setDirectPlayback: (Boolean) -> Unit,
    val badgeStyle: () -> BadgeStyle,
    val setBadgeStyle: (BadgeStyle) -> Unit,
)
