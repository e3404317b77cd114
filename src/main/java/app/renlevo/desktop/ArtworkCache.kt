package app.renlevo.desktop

/** The cover cache under the name most callers use; it is [CoverCache]. */
typealias ArtworkCache = CoverCache
