package app.renlevo.android.model

/** An album that holds a searched work; the same class as [WorkRecording]. */
typealias Album2 = WorkRecording
