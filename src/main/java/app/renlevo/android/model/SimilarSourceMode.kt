package app.renlevo.android.model

/** Where similar artists and mixes come from; the same enum as [SourcePreference]. */
typealias SimilarSourceMode = SourcePreference
