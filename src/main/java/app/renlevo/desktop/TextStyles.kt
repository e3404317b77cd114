package app.renlevo.desktop

/** Another name for [AppTypography], the fullest. */
typealias TextStyles = AppTypography
