package app.renlevo.desktop.rockbox

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString
import java.io.File
import javax.swing.filechooser.FileSystemView

/**
 * Enumerates candidate Rockbox player volumes (the "auto directory") per platform.
 *
 * Discovery keeps removable / mounted players and excludes the host OS system drive (which
 * lets a fixed-disk `D:` external player through while dropping the system `C:`).
 *
 * Every impure OS touch (file listing, drive-type Win32 FFI, system-drive env, dir probing)
 * is an injectable seam so the decision logic can be tested deterministically. Yields an
 * empty list when no player is present.
 */
object RockboxVolumes {

    /**
     * A friendly label for the volume card instead of a raw mount path.
     *
     *  - Windows: the volume LABEL + "(D:)" from the shell (like File Explorer), with the
     *    drive-letter suffix stripped. NOT [File.getName], which is empty for a Windows root.
     *  - Linux/mounted: the mount-folder name (already the player label).
     *  - Last resort: the bare path minus trailing separators, falling back to the full path
     *    when that leaves nothing.
     */
    fun displayName(file: File): String {
        val name = file.name // "" for a Windows drive root ("D:\"), the mount name on Unix
        if (name.isNotBlank()) return name
        // A shell lookup failure yields an empty label and falls through to the path.
        val label = runCatching {
            FileSystemView.getFileSystemView().getSystemDisplayName(file)
        }.getOrNull()?.let(::stripDriveLetter).orEmpty()
        if (label.isNotBlank()) return label
        // A Unix root "/" trims to "", so the full path "/" is returned.
        val bare = file.path.trimEnd(File.separatorChar)
        return bare.ifBlank { file.path }
    }

    /**
     * Windows shows a fixed disk as "Rockbox (D:)"; keep just the volume label.
     * No-op when there's no " (X:)" suffix.
     */
    internal fun stripDriveLetter(label: String): String {
        // Only a trailing " (X:)" with a leading space is removed, so "Rockbox (D:)" becomes
        // "Rockbox" while a bare "(D:)" stays as is.
        val stripped = label.trim().replace(Regex(""" \([A-Za-z]:\)$"""), "").trim()
        // A label that was nothing but the suffix would strip to blank, so the trimmed original is
        // kept instead.
        return stripped.ifBlank { label.trim() }
    }

    /** Rockbox player volumes on the host OS; empty when none present. */
    fun listVolumes(): List<File> =
        if (isWindows()) filterVolumes() else listMountedVolumes()

    /**
     * Linux/other: scan the standard user removable-media mount roots and keep the
     * de-duplicated, non-hidden directories directly beneath them.
     */
    internal fun listMountedVolumes(): List<File> {
        val user = System.getProperty("user.name").orEmpty()
        val mediaRoots = listOf(
            File("/run/media/$user"),   // GNOME / KDE (systemd-logind)
            File("/media/$user"),       // Debian & derivatives (udisks)
            File("/media"),             // legacy / systemd-automount roots
        )
        val subDirs = mediaRoots
            .filter { it.isDirectory }
            .flatMap { it.listFiles()?.toList() ?: emptyList() }
        return subDirs
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .filter { dir -> mediaRoots.none { it.absolutePath == dir.absolutePath } }
            .distinctBy { it.absolutePath }
    }

    /**
     * Windows: keep roots that are removable, or that have capacity and contain a `.rockbox`
     * directory, but drop the host OS system drive.
     */
    internal fun filterVolumes(
        roots: () -> List<File> = { File.listRoots()?.toList() ?: emptyList() },
        isRemovable: (File) -> Boolean = ::windowsDriveIsRemovable,
        systemDrive: String? = System.getenv("SystemDrive"),
        isRockboxDir: (File) -> Boolean = { File(it, ".rockbox").isDirectory },
        hasSpace: (File) -> Boolean = { it.totalSpace > 0L },
    ): List<File> {
        val systemLetter = driveLetterOf(systemDrive.orEmpty())
        return roots().filter { root ->
            // Never touch the host OS system drive.
            val rootLetter = driveLetterOf(root.path)
            // With SystemDrive unset or not letter-shaped, systemLetter is null and no root is
            // excluded.
            val isSystemDrive = systemLetter != null && rootLetter == systemLetter
            // A removable drive passes without further probing; otherwise capacity is checked
            // first, so a zero-size root such as an empty card reader is never listed for
            // `.rockbox`.
            !isSystemDrive && (isRemovable(root) || (hasSpace(root) && isRockboxDir(root)))
        }.distinctBy { it.absolutePath }
    }

    fun driveLetterOf(path: String): Char? {
        // "C:\" / "C:/" / "C:" -> 'C'
        return if (path.length >= 2 && path[1] == ':') path[0].uppercaseChar().takeIf { it in 'A'..'Z' } else null
    }

    /** Windows-only JNA binding to kernel32.GetDriveTypeW; -> 2 (DRIVE_REMOVABLE) for USB-MSC. */
    private interface Kernel32Drives : Library {
        fun GetDriveTypeW(lpRootPathName: WString): Int
    }

    /** OS seam: GetDriveTypeW == DRIVE_REMOVABLE (USB-MSC). */
    @Suppress("TooGenericExceptionCaught")
    private fun windowsDriveIsRemovable(file: File): Boolean = try {
        Native.load("kernel32", Kernel32Drives::class.java).GetDriveTypeW(WString(file.path)) == 2
    } catch (_: Throwable) {
        // A fixed disk (not type 2) also lands on the capacity and `.rockbox` check.
        false // non-Windows / FFI failure -> removable can't be determined; fall back to Rockbox-dir check
    }

    fun isWindows(os: String? = System.getProperty("os.name")): Boolean =
        os.orEmpty().contains("win", ignoreCase = true)
}
