package app.renlevo.android.model

/** A mix that carries a style tag; the same interface as [StyledItem]. */
typealias Mix = StyledItem
