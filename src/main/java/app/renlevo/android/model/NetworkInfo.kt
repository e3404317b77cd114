package app.renlevo.android.model

/** The playing source as the stream quality rules see it; the same class as [SourceSnapshot]. */
typealias NetworkInfo = SourceSnapshot
