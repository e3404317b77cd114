package app.renlevo.android.model

/** The order a track list loads in; the same enum as [SortOrder]. */
typealias LoadOrder = SortOrder
