/*
 * Groups a badge configuration, defaulting to QualityBadgeOptions.default, with an optional
 * dismiss callback, state holder and style callback.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.BadgeStyle
import app.renlevo.android.model.QualityBadgeOptions

internal class FlameMarkOptions(
    val config: QualityBadgeOptions = QualityBadgeOptions.default,
    val onDismiss: (() -> Unit)? = null,
    val handler: BadgeStateHolder? = null,
    val onEvent: ((BadgeStyle) -> Unit)? = null,
)
