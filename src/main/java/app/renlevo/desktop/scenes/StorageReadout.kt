package app.renlevo.desktop.scenes

/** Downloaded track count and the byte sizes of downloaded, kept and artwork storage. */
data class StorageReadout(
    val downloadedTracks: Int,
    val downloadedBytes: Long,
    val keptBytes: Long,
    val artworkBytes: Long
)
