package app.renlevo.desktop

/** Another name for [Dimens.Spacing], the fullest. */
typealias Spacing = Dimens.Spacing
