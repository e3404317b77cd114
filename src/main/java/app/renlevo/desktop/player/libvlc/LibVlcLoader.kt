/*
 * Loads the libVLC native library through JNA and returns a LibVlc binding. On Windows it first
 * looks for a bundled or installed VLC folder, registers that folder as a search path for both
 * libraries and stores it in libDir; on other systems libDir stays null and the default loader
 * paths apply. It then preloads the core library under the first name that loads and tries each
 * libvlc name in order. If no libvlc name loads, it throws UnsatisfiedLinkError carrying the last
 * failure.
 */
package app.renlevo.desktop.player.libvlc

import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import java.io.File

object LibVlcLoader {
    private val isWindows = (System.getProperty("os.name") ?: "")
        .contains("windows", ignoreCase = true)

    /**
     * Names are tried in order: a bare name lets JNA add the platform prefix and suffix, and the
     * versioned sonames cover systems that have no unversioned symlink.
     */
    private val coreLibNames: List<String> = when {
        isWindows -> listOf("libvlccore")
        else -> listOf("vlccore", "libvlccore.so.9", "libvlccore.so")
    }

    private val vlcLibNames: List<String> = when {
        isWindows -> listOf("libvlc")
        else -> listOf("vlc", "libvlc.so.5", "libvlc.so")
    }

    var libDir: File? = null
        private set

    fun loadLibVlc(): LibVlc {
        // Search paths are registered before any load so they take effect; a failed registration
        // is ignored, and libDir is set even when no folder was found.
        if (isWindows) {
            val dir = findVlcDir()
            if (dir != null) {
                runCatching {
                    NativeLibrary.addSearchPath("libvlccore", dir.absolutePath)
                    NativeLibrary.addSearchPath("libvlc", dir.absolutePath)
                }
            }
            libDir = dir
        }

        // Preload the core library so libvlc can resolve its dependency
        for (name in coreLibNames) {
            val loaded = runCatching { NativeLibrary.getInstance(name) }.isSuccess
            // Failures here are ignored; whether loading succeeds is decided by the libvlc load
            // below.
            if (loaded) break
        }

        var lastError: Throwable? = null
        for (name in vlcLibNames) {
            val result = runCatching { Native.load(name, LibVlc::class.java) }
            if (result.isSuccess) {
                return result.getOrThrow()
            }
            lastError = result.exceptionOrNull()
        }
        throw UnsatisfiedLinkError("libVLC not found: ${lastError?.message}")
    }

    private fun findVlcDir(): File? {
        val codeDir = findCodeDir()
        val localCandidates = listOfNotNull(
            codeDir?.let { File(it, "vlc") },
            File(System.getProperty("user.dir").orEmpty(), "vlc"),
        )
        val programRoots = listOfNotNull(
            System.getenv("ProgramFiles"),
            System.getenv("ProgramFiles(x86)"),
            "C:\\Program Files",
            "C:\\Program Files (x86)",
        ).map { File(it, "VideoLAN\\VLC") }
        val candidates = localCandidates + programRoots
        // The first folder that holds libvlc.dll wins, searched in this order: next to the running
        // code, then the working directory, then VLC under the Program Files variables, then the
        // usual default folders.
        return candidates.firstOrNull { File(it, "libvlc.dll").isFile }
    }

    private fun findCodeDir(): File? {
        return runCatching {
            val location = LibVlcLoader::class.java.protectionDomain.codeSource.location
            val file = File(location.toURI())
            // A packaged jar's location is the jar file itself, so its parent folder is used; a
            // class directory is used as it is, and any failure gives null.
            if (file.isFile) file.parentFile else file
        }.getOrNull()
    }
}
