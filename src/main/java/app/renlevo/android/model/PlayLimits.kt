package app.renlevo.android.model

/** How often each track may play, counted per id; the same class as [TrackCounter]. */
typealias PlayLimits = TrackCounter
