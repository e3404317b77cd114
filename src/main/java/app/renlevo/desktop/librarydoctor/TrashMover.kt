/*
 * Moves a file into a freedesktop-style trash. moveToTrash picks either the home trash under the
 * data home or a per-mount trash, writes a .trashinfo record holding the original path and
 * deletion time, and then moves the file into the matching files directory. Device identity comes
 * through deviceOf and the clock through now, and the constructor can replace both. checkPath
 * removes the record that goes with an entry in a files directory, and forHome builds an instance
 * from the environment and the current user.
 */
package app.renlevo.desktop.librarydoctor

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets

/**
 * Moves files to the freedesktop trash.
 *
 * A file on the same device as the data home goes to its `Trash` directory. A file on any other
 * device goes to the trash directory at the top of its mount, `.Trash/$uid` or `.Trash-$uid`.
 */
class TrashMover(
    private val dataHome: Path,
    private val uid: Long,
    private val deviceOf: (Path) -> Any = { Files.getAttribute(it, "unix:dev", LinkOption.NOFOLLOW_LINKS) },
    private val now: () -> LocalDateTime = { LocalDateTime.now() },
) : TrashProvider {

    override fun moveToTrash(path: Path): Path {
        val absolute = path.toAbsolutePath().normalize()
        val name = absolute.fileName?.toString() ?: throw TrashException.cannotTrash("")
        val device = deviceOf(absolute)
        val trashDir: Path
        val trashedPath: String
        // dataHome may not exist yet, so its device is read from the closest existing ancestor; on
        // a match the record stores the absolute path, otherwise a path relative to the mount
        // root.
        if (device == deviceOf(nearestExistingAncestor(dataHome))) {
            trashDir = dataHome.resolve("Trash")
            trashedPath = absolute.toString()
        } else {
            val mountRoot = findMountRoot(absolute, device)
            trashDir = trashDirFor(mountRoot)
            trashedPath = mountRoot.relativize(absolute).toString()
        }
        val files = Files.createDirectories(trashDir.resolve("files"))
        val info = Files.createDirectories(trashDir.resolve("info"))
        val content = buildString {
            append("[Trash Info]\n")
            append("Path=").append(trashedPath.percentEncode()).append('\n')
            append("DeletionDate=").append(TRASH_DATE_FORMAT.format(now())).append('\n')
        }.toByteArray(Charsets.UTF_8)
        // Name clashes get numbered names, so song.mp3 is followed by song.2.mp3 and song.3.mp3,
        // up to 10,000 tries before giving up.
        for (attempt in 1..10_000) {
            val infoName = numberedName(name, attempt)
            val infoFile = info.resolve("$infoName.trashinfo")
            // Reserve the info file first; CREATE_NEW fails when the name is already taken.
            try {
                Files.write(infoFile, content, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            } catch (_: FileAlreadyExistsException) {
                continue
            }
            val trashedFile = files.resolve(infoName)
            // A reserved record whose files entry already exists is released and the next number
            // is tried. ATOMIC_MOVE throws rather than copying when the target is not on the same
            // filesystem, and a failed move also releases the record.
            if (!Files.exists(trashedFile, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.move(absolute, trashedFile, StandardCopyOption.ATOMIC_MOVE)
                    return trashedFile
                } catch (e: Exception) {
                    Files.deleteIfExists(infoFile)
                    throw e
                }
            }
            Files.deleteIfExists(infoFile)
        }
        throw TrashException.cannotTrash("")
    }

    // Deletes the info file that belongs to a file in the trash's files directory.
    override fun checkPath(path: Path) {
        // The trash directory is taken as the path's grandparent, so .../Trash/files/a.txt maps to
        // .../Trash/info/a.txt.trashinfo; a path with fewer than two parents is ignored.
        val fileName = path.parent?.parent?.resolve("info")
            ?.resolve("${path.fileName}.trashinfo") ?: return
        Files.deleteIfExists(fileName)
    }

    private fun nearestExistingAncestor(path: Path): Path {
        var candidate = path.toAbsolutePath().normalize()
        while (!Files.exists(candidate)) {
            candidate = candidate.parent ?: break
        }
        return candidate
    }

    // Climbs while the parent is on the same device and returns the highest such directory, so
    // /media/usb/music/a.flac gives /media/usb when /media lies on another device.
    private fun findMountRoot(path: Path, device: Any): Path {
        var current = path.parent ?: throw TrashException.cannotTrash("")
        while (true) {
            val parent = current.parent ?: return current
            if (deviceOf(parent) == device) {
                current = parent
            } else {
                return current
            }
        }
    }

    // The shared .Trash is used, through a subdirectory named by uid, only when it is a real
    // directory with the sticky bit set; otherwise the per-user .Trash-uid is used unless it is a
    // symbolic link.
    private fun trashDirFor(mountRoot: Path): Path {
        val shared = mountRoot.resolve(".Trash")
        if (Files.isDirectory(shared, LinkOption.NOFOLLOW_LINKS)) {
            if (shared.hasStickyBit()) {
                return shared.resolve(uid.toString())
            }
        }
        val own = mountRoot.resolve(".Trash-$uid")
        if (Files.isSymbolicLink(own)) {
            throw TrashException.cannotTrash("")
        }
        return own
    }

    private fun Path.hasStickyBit(): Boolean {
        val mode = Files.getAttribute(this, "unix:mode", LinkOption.NOFOLLOW_LINKS) as Int
        return mode and 0x200 != 0
    }

    companion object {
        private val TRASH_DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        fun forHome(
            env: Map<String, String> = System.getenv(),
            home: String = System.getProperty("user.home"),
        ): TrashMover {
            // XDG_DATA_HOME counts only when it is absolute and FLATPAK_ID is unset; otherwise
            // ~/.local/share is used.
            val dataHome = env["XDG_DATA_HOME"]?.takeIf { it.startsWith("/") && env["FLATPAK_ID"] == null }
            val trashHome = if (dataHome != null) Paths.get(dataHome) else Paths.get(home, ".local", "share")
            val userId = runCatching {
                Files.getAttribute(Paths.get("/proc/self"), "unix:uid") as Int
            }.getOrElse {
                // Without /proc, fall back to the owner of the home directory.
                Files.getAttribute(Paths.get(home), "unix:uid") as Int
            }
            return TrashMover(trashHome, userId.toLong())
        }

        // Percent-encodes every UTF-8 byte except ASCII letters, digits and "/-_.~".
        fun String.percentEncode(): String = buildString {
            for (byte in toByteArray(Charsets.UTF_8)) {
                val code = byte.toInt() and 0xFF
                val isSafe = code < 0x80 && (
                        code.toChar().isLetterOrDigit() || code.toChar() in "/-_.~"
                        )
                if (isSafe) {
                    append(code.toChar())
                } else {
                    append('%').append("%02X".format(code))
                }
            }
        }

        fun numberedName(name: String, attempt: Int): String {
            if (attempt == 1) return name
            // A dot at index 0, or no dot at all, means there is no extension, so .hidden and
            // README become .hidden.2 and README.2.
            val dot = name.lastIndexOf('.')
            return if (dot <= 0) "$name.$attempt" else "${name.substring(0, dot)}.$attempt${name.substring(dot)}"
        }
    }
}
