package app.renlevo.desktop.librarydoctor

import java.io.File

/**
 * Resolves a mount-point path to the **host** it is reachable through, parsed
 * from local OS info only (no network):
 *
 *  - Windows UNC path (`\\nas\music\..`) → `nas`
 *  - gvfs path segment `.../smb-share:server=nas,share=music/...` (or
 *    `sftp:host=`, `dav:host=`, `davs:host=`) → `nas`
 *  - otherwise longest-prefix `/proc/mounts` lookup among network file systems,
 *    parsing `source` as `host:/path` (NFS/SSH), `//host/share` (SMB/CIFS), or
 *    `scheme://host/...`
 *
 * Host values are normalized: mDNS service suffixes (`._smb._tcp`, …) are
 * stripped so `nas-music._smb._tcp.local` and a plain `nas-music.local` key
 * identically.
 */
object MountResolver {

    private val SHARE_SUFFIXES = listOf(
        "._smb._tcp", "._afpovertcp._tcp", "._nfs._tcp", "._webdav._tcp"
    )

    /** Resolve [mountPath] to a normalized host, or `null` if unresolvable. */
    fun resolveHost(mountPath: String, mounts: List<Mount>): String? {
        // The first source that yields a host wins, and later sources are not consulted. If
        // normalization leaves nothing, the result is still `null`.
        val raw = hostFromUncPath(mountPath)
            ?: hostFromMountOptions(mountPath)
            ?: hostFromMounts(mountPath, mounts)
            ?: return null
        return normalizeHost(raw)
    }

    /**
     * Normalize a raw host string to a resolution key: trim whitespace,
     * strip trailing dots, and remove any mDNS service suffix
     * (`nas-music._smb._tcp.local` → `nas-music.local`,
     * `nas._nfs._tcp` → `nas`). Dots *within* the remaining name survive
     * (`nas.local` → `nas.local`). Returns `null` if nothing is left.
     */
    fun normalizeHost(raw: String): String? {
        var host = raw.trim()
        // Drop a trailing dot (DNS absolute-name form).
        host = host.trimEnd('.')
        // Strip mDNS service-discovery suffixes.
        for (suffix in SHARE_SUFFIXES) {
            // Removes the suffix wherever it occurs, not only at the end, so
            // `nas-music._smb._tcp.local` still becomes `nas-music.local`.
            host = host.replace(suffix, "")
        }
        return host.takeIf(String::isNotEmpty)
    }

    private fun hostFromUncPath(mountPath: String): String? {
        if (!mountPath.startsWith("\\\\")) return null
        return mountPath.removePrefix("\\\\").substringBefore('\\').takeIf(String::isNotEmpty)
    }

    private fun hostFromMountOptions(mountPath: String): String? {
        // gvfs mounts name the server in a path segment:
        // smb-share:server=nas,share=music
        val opts = mountPath.split('/').firstOrNull {
            it.contains("-share:server=") || it.startsWith("sftp:host=")
                || it.startsWith("dav:host=") || it.startsWith("davs:host=")
        } ?: return null
        // `smb-share:server=nas,share=music` → `nas`, and `sftp:host=nas,user=x` → `nas`.
        return opts.substringAfter(if (opts.contains("server=")) "server=" else "host=")
            .substringBefore(',').takeIf(String::isNotEmpty)
    }

    private fun hostFromMounts(mountPath: String, mounts: List<Mount>): String? {
        val mount = mounts
            .filter { it.type in NETWORK_FS_TYPES }
            .filter { mountPath == it.mountPoint || mountPath.startsWith(it.mountPoint.trimEnd('/') + "/") }
            .maxByOrNull { it.mountPoint.length } // longest prefix wins
            ?: return null
        val source = mount.source
        return when {
            source.startsWith("//") ->
                source.removePrefix("//").substringBefore('/') // //host/share
            "://" in source ->
                source.substringAfter("://").substringBefore('/').substringAfter('@').substringBefore(':')
            ':' in source ->
                source.substringBefore(':').substringAfter('@') // host:/export (NFS/SSH)
            else -> null
        }
    }

    /** One parsed `/proc/mounts` line. */
    data class Mount(val source: String, val mountPoint: String, val type: String)

    /**
     * A missing or unreadable `/proc/mounts`, as on non-Linux systems, gives an empty list.
     * Splitting on single spaces is safe because the fields escape their spaces.
     */
    fun readMounts(): List<Mount> = runCatching {
        File("/proc/mounts").readLines().mapNotNull { line ->
            val parts = line.split(' ')
            if (parts.size < 3) null
            else Mount(unescapeOctal(parts[0]), unescapeOctal(parts[1]), parts[2])
        }
    }.getOrDefault(emptyList())

    /** /proc/mounts octal-escapes spaces etc. (`My\040Share`). */
    private fun unescapeOctal(s: String): String =
        s.replace(Regex("\\\\([0-7]{3})")) { m -> m.groupValues[1].toInt(8).toChar().toString() }

    private val NETWORK_FS_TYPES = setOf(
        "cifs", "smb3", "smbfs",            // SMB/CIFS
        "nfs", "nfs4",
        "fuse.sshfs", "sshfs",
        "davfs", "fuse.rclone", "9p"
    )

    const val DEFAULT_LIMIT = 8
}
