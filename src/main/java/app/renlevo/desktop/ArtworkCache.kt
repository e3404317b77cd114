package app.renlevo.desktop

/** The cover cache under the name most callers use; it is [CoverCache]. */
typealias ArtworkCache = CoverCache

/** The disk cover's bytes of [base] at exactly [px]; [CoverCache.loadDiskBytes]. */
fun CoverCache.readDiskCover(base: String, px: Int): ByteArray? = loadDiskBytes(base, px)
