package app.renlevo.desktop

/** Another name for [DesktopColors], the fullest. */
typealias AppColors = DesktopColors
