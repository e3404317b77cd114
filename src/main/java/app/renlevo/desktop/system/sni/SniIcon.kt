package app.renlevo.desktop.system.sni

import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Resolves the SNI icon for the packaged app: a themed icon name when one is installed,
 * and ARGB pixmaps in a few sizes.
 */
internal object SniIcon {
    /** Icon name looked up in the installed icon directories. */
    const val PACKAGED_ICON_NAME = "renlevo"
    /**
     * Default sizes for pixmaps(); each one yields a square pixmap of that edge length.
     */
    val PIXMAP_SIZES: List<Int> = listOf(22, 32, 48)

    /** StatusNotifierItem pixmaps travel as big-endian ARGB32. */
    fun argbToNetworkBytes(argb: IntArray): ByteArray =
        ByteBuffer.allocate(argb.size * 4).order(ByteOrder.BIG_ENDIAN).apply {
            argb.forEach { putInt(it) }
        }.array()

    fun scaledArgb(source: BufferedImage, size: Int): IntArray {
        val scaled = source.getScaledInstance(size, size, Image.SCALE_AREA_AVERAGING)
        val target = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val graphics: Graphics2D = target.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            graphics.drawImage(scaled, 0, 0, null)
        } finally {
            // Runs in finally so the graphics context is released even if drawing throws.
            graphics.dispose()
        }
        // Row-major ARGB with scansize equal to size. For example, size 22 gives 484 ints, which
        // become 1936 bytes.
        return target.getRGB(0, 0, size, size, null, 0, size)
    }

    fun pixmaps(source: BufferedImage, sizes: List<Int> = PIXMAP_SIZES): List<SniPixmap> =
        sizes.map { size -> SniPixmap(size, size, argbToNetworkBytes(scaledArgb(source, size))) }

    /** Returns [name] if any data directory holds it as a hicolor or pixmaps icon, else "". */
    fun installedIconName(
        name: String,
        dataDirs: List<String>,
        exists: (String) -> Boolean,
    ): String {
        // Any hit returns the same name, so this order only affects how soon a match is found.
        val sizes = listOf("scalable", "512x512", "256x256", "128x128", "64x64", "48x48", "32x32", "24x24", "22x22", "16x16")
        dataDirs.forEach { dir ->
            sizes.forEach { size ->
                listOf("png", "svg").forEach { ext ->
                    if (exists("$dir/icons/hicolor/$size/apps/$name.$ext")) return name
                }
            }
            // The pixmaps directory is checked after every hicolor size in the same directory, and
            // only here is xpm accepted.
            listOf("png", "svg", "xpm").forEach { ext ->
                if (exists("$dir/pixmaps/$name.$ext")) return name
            }
        }
        // Also returned when dataDirs is empty.
        return ""
    }

    fun xdgDataDirs(env: (String) -> String? = System::getenv): List<String> {
        // Blank values count as unset. For example, HOME=/home/u gives /home/u/.local/share.
        val dataHome = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
            ?: env("HOME")?.takeIf { it.isNotBlank() }?.let { "$it/.local/share" }
        val dataDirs = env("XDG_DATA_DIRS")?.takeIf { it.isNotBlank() } ?: "/usr/local/share:/usr/share"
        // The data home comes first, then XDG_DATA_DIRS in order; empty segments such as those
        // from "::" are dropped.
        return listOfNotNull(dataHome) + dataDirs.split(':').filter { it.isNotBlank() }
    }

    /** The theme icon name for this run, or "" if no installed icon file is found. */
    fun iconNameHere(): String =
        installedIconName(PACKAGED_ICON_NAME, xdgDataDirs()) { File(it).isFile }
}
