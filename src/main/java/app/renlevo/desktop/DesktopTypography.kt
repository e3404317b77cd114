package app.renlevo.desktop

/** Another name for [AppTypography], the fullest. */
typealias DesktopTypography = AppTypography
