package app.renlevo.desktop

/** Another name for [Dimens.Spacing], the fullest. */
typealias AppSpacing = Dimens.Spacing
