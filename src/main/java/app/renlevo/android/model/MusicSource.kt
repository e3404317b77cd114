package app.renlevo.android.model

/** The streaming service an id belongs to; the same enum as [StreamingService]. */
typealias MusicSource = StreamingService
