package app.renlevo.android.model

/** The mix picked for the time of day; the same class as [MixForNowChoice]. */
typealias MixChoice<T> = MixForNowChoice<T>
