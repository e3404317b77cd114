package app.renlevo.desktop

/** The playing stream's quality, as the now-playing bar shows it. */
typealias StreamInfo = app.renlevo.desktop.scenes.QualityBadgeInfo
