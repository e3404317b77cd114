package app.renlevo.android.model

/** A track's explicit flag; the same enum as [ContentRating], which albums carry. */
typealias ExplicitStatus = ContentRating
