package app.renlevo.android.model

/** The saved queue as the launch restore hands it on (`PlayerItemCollector`, `queueRestorer`). */
typealias PlayerItem = LocalSavedQueue
