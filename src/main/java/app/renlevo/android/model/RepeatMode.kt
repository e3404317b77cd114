package app.renlevo.android.model

/** What happens at the end of the queue; the same enum as [RepeatMode2]. */
typealias RepeatMode = RepeatMode2
