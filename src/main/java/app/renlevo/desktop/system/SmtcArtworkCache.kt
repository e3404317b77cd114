package app.renlevo.desktop.system

import app.renlevo.android.model.CropCalculator
import app.renlevo.desktop.ApiClientFactory
import app.renlevo.desktop.data.AppDirectories
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeBytes
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Materialises a cover-art URL into a local file the Windows SMTC panel can render.
 *
 * Bytes are cached under [directory] keyed by a hash of the URL, written atomically
 * (`.part` → rename). Returns null on any failure.
 */
class SmtcArtworkCache(
    private val directory: Path = AppDirectories.cacheDir().resolve("smtc"),
    private val http: OkHttpClient = ApiClientFactory.createHttpClientBuilder()
        // In Offline Mode no cover is fetched; the ones kept in the directory still show.
        .addInterceptor(app.renlevo.android.api.Blocking.interceptor)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Downloads [coverUrl] (if not already cached) and returns the local file, or null on a blank
     * URL, a failed fetch, or an I/O error. The file is stable for a given URL.
     *
     * [squareCrop] squares the image first; crops cache under a separate key.
     */
    fun fileFor(coverUrl: String?, squareCrop: Boolean = false): File? {
        if (coverUrl.isNullOrBlank()) return null
        return try {
            // The "-sq" suffix keeps cropped and uncropped copies of one URL apart, as
            // "<hash>.img" and "<hash>.img-sq".
            val file = directory.resolve(name(coverUrl) + if (squareCrop) "-sq" else "")
            // A cached file is returned without refetching, so it never expires even if the URL's
            // content changes.
            if (file.exists()) return file.toFile()
            val raw = fetch(coverUrl) ?: return null
            val bytes = if (squareCrop) squared(raw) else raw
            directory.createDirectories()
            // Bytes go to ".part" first and are then moved, so the final name only appears once
            // the write is complete.
            val part = directory.resolve("${file.fileName}.part")
            part.writeBytes(bytes)
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING)
            file.toFile()
        } catch (_: Throwable) {
            // Any error, including from the network, the image decoder or the file system, becomes
            // null.
            null
        }
    }

    /**
     * Writes [bytes] to a cache file whose name is stable per [coverArtId], the same atomic way as
     * [fileFor]. [squareCrop] squares the image first ([squared]). Null on any failure.
     */
    fun standInFor(coverArtId: String, bytes: ByteArray, squareCrop: Boolean = false): File? {
        return try {
            val out = if (squareCrop) squared(bytes) else bytes
            val digest = MessageDigest.getInstance("SHA-256").digest(coverArtId.toByteArray(Charsets.UTF_8))
            // This hashes the id, not a URL, and adds STAND_IN_SUFFIX, so these names never clash
            // with fileFor's ".img" files. Unlike fileFor, it always rewrites the file.
            val fileName = digest.joinToString("") { "%02x".format(it) }.take(32) +
                (if (squareCrop) "-sq" else "") + STAND_IN_SUFFIX
            val file = directory.resolve(fileName)
            directory.createDirectories()
            val part = directory.resolve("$fileName.part")
            part.writeBytes(out)
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING)
            file.toFile()
        } catch (_: Throwable) {
            null
        }
    }

    /** Crops to a square via [CropCalculator]; falls back to the source bytes if the image can't
     *  be read, no crop applies, or it can't be written as PNG. */
    private fun squared(bytes: ByteArray): ByteArray {
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return bytes
        val crop = CropCalculator.computeCrop(image.width, image.height, false) ?: return bytes
        val out = ByteArrayOutputStream()
        // Cropped output is always PNG, whatever the source format, and it keeps the same file
        // name.
        if (!ImageIO.write(image.getSubimage(crop.x, crop.y, crop.side, crop.side), "png", out)) return bytes
        return out.toByteArray()
    }

    private fun fetch(url: String): ByteArray? {
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // An empty body counts as a failure, so an empty file is never cached.
            return resp.body?.bytes()?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * A stable file name for [url]: the first 32 hex chars of its SHA-256, with a fixed `.img`
     * extension.
     */
    private fun name(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // "%02x" pads each byte to two hex chars, so 32 chars cover the first 16 digest bytes. For
        // example, 0x0a becomes "0a".
        return digest.joinToString("") { "%02x".format(it) }.take(32) + ".img"
    }

    companion object {
        /** File-name suffix that tags [standInFor]'s cache files. */
        const val STAND_IN_SUFFIX = ".standin"
    }
}
