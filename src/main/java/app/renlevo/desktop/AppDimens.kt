package app.renlevo.desktop

/** Another name for [Dimens], the fullest. */
typealias AppDimens = Dimens
