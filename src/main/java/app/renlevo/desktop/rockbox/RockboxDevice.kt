package app.renlevo.desktop.rockbox

import java.io.File

/** A mounted Rockbox DAP. */
data class RockboxDevice(val name: String, val mountPath: String) {
    /**
     * These paths are rebuilt from mountPath on every access, so a copied device with another
     * mountPath gets its own paths.
     */
    val mountDir: File get() = File(mountPath)
    val rockboxDir: File get() = File(mountDir, ".rockbox")
    val musicDir: File get() = File(mountDir, "Music")
    /** The folder a sync fills and a delete prunes (the music folder: the player's own folders beside it stay). */
    val root: File get() = musicDir
    val playlistsDir: File get() = File(mountDir, "Playlists")
    val renlevoDir: File get() = File(mountDir, ".renlevo")

    companion object {
        /** Returns a device if [root] is a mounted volume carrying a Rockbox install, else null. */
        fun detect(root: File): RockboxDevice? =
            if (File(root, ".rockbox").isDirectory) RockboxDevice(RockboxVolumes.displayName(root), root.absolutePath) else null
    }
}
