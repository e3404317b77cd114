package app.renlevo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import app.renlevo.android.api.BasicAuthInterceptor
import app.renlevo.android.api.HeaderInterceptor
import app.renlevo.android.api.ServerFallbackInterceptor
import app.renlevo.android.api.TrustManagerLoader
import app.renlevo.android.api.UserAgentInterceptor
import app.renlevo.android.model.ArtworkPrefetch
import app.renlevo.android.model.BackoffPolicy
import app.renlevo.android.model.CoverSizes
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.AppDirectories
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.math.max
import kotlin.math.roundToInt

/** Desktop cover art cache: in-memory, blurred and on-disk tiers. */
object CoverCache {
    private const val MAX_COUNT = 256

    /** Sentinel size requesting the full-resolution cover. */
    private const val ORIGINAL_SIZE: Int = 1_000_000

    private val bitmapCache = mutableStateMapOf<String, ImageBitmap>()
    /** Recency order of memory residents, keyed as bitmapCache. */
    private val lruKeys = ArrayDeque<String>()
    /** Estimated byte cost of each memory resident. */
    private val lruSizes = HashMap<String, Long>()
    private var totalBytes = 0L

    /** Secondary index: base → set of px values cached for that base. */
    internal val sizeIndex = ConcurrentHashMap<String, MutableSet<Int>>()
    /** Number of bitmaps inserted into the memory tier. */
    var cacheCount by mutableStateOf(0)
        private set
    /** Per-key count of failed fetches, used for back-off. */
    internal val missCounts = ConcurrentHashMap<String, Int>()
    /** Per-key time of the last fetch attempt. */
    internal val lastAttempt = ConcurrentHashMap<String, Long>()
    /** Keys whose back-off notice has already been printed. */
    internal val inFlightKeys = ConcurrentHashMap.newKeySet<String>()

    /** Bounds concurrent fetch and decode work. */
    private val decodeSemaphore = Semaphore(4)

    private val cacheDir: Path = AppDirectories.cacheDir().resolve("artwork")

    /** Server config provider for authenticated cover art. */
    @Volatile
    var serverConfigProvider: () -> ServerConfig? = { null }

    /** HTTP client for cover downloads, authenticated against the configured server. */
    internal val httpClient = TrustManagerLoader
        .applyTlsConfig(
            OkHttpClient.Builder(),
            keyManager = app.renlevo.android.api.ClientCertificateKeyManager { serverConfigProvider() },
        )
        // In Offline Mode no cover is fetched from the server.
        .addInterceptor(app.renlevo.android.api.Blocking.interceptor)
        .addInterceptor(HeaderInterceptor { serverConfigProvider() })
        .addInterceptor(BasicAuthInterceptor())
        .addInterceptor(UserAgentInterceptor())
        .addInterceptor(ServerFallbackInterceptor({ serverConfigProvider() }))
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Disk-cache enable gate; default enabled. */
    @Volatile
    private var diskCacheEnabled: () -> Boolean = { true }

    /** LRU blur cache keyed by `{base}@{px}@blur{strength}`. */
    private val blurCache = mutableStateMapOf<String, ImageBitmap>()
    private val blurLruKeys = ArrayDeque<String>()

    // Memory budget: 1/8 of the JVM max heap, clamped to [32 MB, 160 MB].
    // The max heap is fixed at startup, so a lazy snapshot is sufficient.
    /** Minimum memory budget (32 MB). */
    private const val minBudget = 32L * 1024 * 1024

    /** Maximum memory budget (160 MB). */
    private const val maxBudget = 160L * 1024 * 1024

    /** Fraction of the JVM max heap granted to the cover-cache budget. */
    private const val HEAP_FRACTION = 8

    /** Estimated memory budget in bytes — JVM max heap ÷ 8, clamped to [32 MB, 160 MB]. */
    val memoryBudget: Long by lazy {
        // A 512 MB heap gives 64 MB, a 128 MB heap gives 16 MB raised to 32 MB, and a 4 GB heap
        // gives 512 MB lowered to 160 MB.
        clampBudget(Runtime.getRuntime().maxMemory())
    }

    /** Running fetches, shared by concurrent callers asking for the same key. */
    private val inflightDecodes = ConcurrentHashMap<String, Deferred<ImageBitmap?>>()

    /** Set once cover files without a size suffix have been swept from the cache directory. */
    @Volatile
    private var indexScanned = false

    /** Clamp a JVM max-heap figure ÷ 8 to the [32 MB, 160 MB] band. */
    fun clampBudget(maxHeap: Long): Long =
        (maxHeap / HEAP_FRACTION).coerceIn(minBudget, maxBudget)

    /** Bitmap byte cost, see [estimateBytesForDimensions]. */
    private fun estimateBitmapBytes(image: ImageBitmap): Long =
        estimateBytesForDimensions(image.width, image.height)

    /** Downloads [url] through the cover HTTP client; null on any failure. */
    suspend fun downloadBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // A non-2xx response and any thrown failure both end in null; callTimeout bounds the
            // whole call at 10 seconds.
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes() else null
            }
        }.getOrNull()
    }

    /** Sets the provider deciding whether covers are read from and written to disk. */
    fun setDiskCacheEnabled(provider: () -> Boolean) {
        diskCacheEnabled = provider
    }

    /** Composite key: base (name or URL) + size. */
    private fun cacheKey(base: String, px: Int): String = "$base@$px"

    /** Blur cache key: {key}@blur{strength}.toInt(). */
    private fun blurKey(key: String, blurStrength: Float): String =
        "$key@blur${blurStrength.toInt()}"

    /** Cached blurred bitmap, or null. */
    fun getBlurredBitmap(base: String, px: Int, blurStrength: Float): ImageBitmap? =
        blurCache[blurKey(cacheKey(base, px), blurStrength)]

    /**
     * Retrieves a cached bitmap for the given pixel size. On a miss, falls
     * through to the cached sizes in [orderSizes] order: larger sizes ascending,
     * then smaller sizes descending.
     *
     * @param base The stable identifier the cache key is derived from.
     * @param px Requested size in pixels.
     * @return The cached bitmap, or null if not available.
     */
    fun getCachedBitmap(base: String, px: Int): ImageBitmap? {
        bitmapCache[cacheKey(base, px)]?.let { return it }
        val indexed = sizeIndex[base] ?: return null
        // A synchronizedSet must be locked by hand while it is iterated, so the sizes are copied
        // under its monitor.
        val sizes = synchronized(indexed) { indexed.toList() }  // snapshot
        // With cached sizes 100, 300, 600 and 1200 and px 400, the lookup order is 600, 1200, 300,
        // 100.
        for (size in orderSizes(sizes, px)) {
            bitmapCache[cacheKey(base, size)]?.let { return it }
        }
        return null
    }

    /** Sizes >= [px] ascending, followed by sizes < [px] descending. */
    fun orderSizes(sizes: Collection<Int>, px: Int): List<Int> {
        // Sizes equal to px count as larger, so an exact match always comes first.
        val (larger, smaller) = sizes.partition { it >= px }
        return larger.sorted() + smaller.sortedDescending()
    }

    /** Evict when over the entry cap or over the memory budget. */
    fun shouldEvict(count: Int, bytes: Long): Boolean =
        count > MAX_COUNT || bytes > memoryBudget

    /** Insert into the bitmap tiers, touching LRU recency and evicting over budget. */
    internal fun putBitmap(stateKey: String, px: Int, image: ImageBitmap) {
        val key = cacheKey(stateKey, px)
        bitmapCache[key] = image
        // Replacing an existing key also increments the count.
        cacheCount++
        sizeIndex.computeIfAbsent(stateKey) { Collections.synchronizedSet(LinkedHashSet()) }.add(px)
        synchronized(lruKeys) {
            lruKeys.remove(key)
            lruKeys.addLast(key)
            // The previous cost of a replaced key is subtracted first, so re-inserting the same
            // key never counts its bytes twice.
            totalBytes -= lruSizes.remove(key) ?: 0L
            val bytes = estimateBitmapBytes(image)
            lruSizes[key] = bytes
            totalBytes += bytes
            // Evict while over the entry cap or the byte cap, always keeping the newest entry.
            while (lruKeys.size > 1 && shouldEvict(lruKeys.size, totalBytes)) {
                val eldest = lruKeys.removeFirst()
                bitmapCache.remove(eldest)
                // Blurred variants are keyed `{cacheKey}@blur{n}`, so they are dropped together
                // with the resident they were made from.
                evictBlurred(eldest)
                totalBytes -= lruSizes.remove(eldest) ?: 0L
                // The size is split off at the last '@', so a base that itself contains '@', such
                // as a URL, is recovered intact.
                val eldestKey = eldest.substringBeforeLast('@')
                eldest.substringAfterLast('@').toIntOrNull()?.let { evictedPx ->
                    sizeIndex[eldestKey]?.let { idx ->
                        idx.remove(evictedPx)
                        if (idx.isEmpty()) sizeIndex.remove(eldestKey)
                    }
                }
            }
        }
    }

    /** Snapshot a finished Skia surface into a Compose bitmap. */
    private fun snapshotBitmap(surface: Surface): ImageBitmap {
        val image = surface.makeImageSnapshot()
        try {
            return image.toComposeImageBitmap()
        } finally {
            // The Skia image is closed whether or not the conversion throws.
            image.close()
        }
    }

    /** Drop the blurred siblings of an evicted resident so no orphan `blurCache` entry survives it. */
    private fun evictBlurred(base: String) {
        val prefix = "$base@blur"
        val orphans = blurCache.keys.filter { it.startsWith(prefix) }
        orphans.forEach { blurCache.remove(it) }
        synchronized(blurLruKeys) {
            blurLruKeys.removeAll(orphans.toSet())
        }
    }

    /**
     * Gaussian blur via Skia `ImageFilter.makeBlur`, drawn to a fresh raster surface and
     * snapshotted back to an ImageBitmap.
     *
     * Sigma = blurStrength × 0.57735 + 0.5.
     */
    internal fun blurBitmap(source: ImageBitmap, blurStrength: Float): ImageBitmap {
        val skBitmap = source.asSkiaBitmap()
        val skImage = Image.makeFromBitmap(skBitmap)
        val surface = Surface.makeRasterN32Premul(skBitmap.width, skBitmap.height)
        // Strength 20 gives a sigma of about 12.05.
        val sigma = 0.57735f * blurStrength + 0.5f
        // CLAMP repeats the edge pixels, so the blur does not fade toward transparency at the
        // borders.
        val filter = ImageFilter.makeBlur(sigma, sigma, FilterTileMode.CLAMP)
        val paint = Paint().apply { imageFilter = filter }
        try {
            surface.canvas.drawImage(skImage, 0f, 0f, paint)
            // The snapshot is taken before the finally block closes the surface it reads from.
            return snapshotBitmap(surface)
        } finally {
            paint.close()
            filter.close()
            skImage.close()
            surface.close()
        }
    }

    /** Blurs the cached bitmap for [base]; the result is kept in an LRU of 32 entries. */
    suspend fun loadBlurredBitmap(base: String, px: Int, blurStrength: Float): ImageBitmap? {
        getBlurredBitmap(base, px, blurStrength)?.let { return it }

        // The source may be the fallback of another cached size, yet the blurred result is stored
        // under px.
        val source = getCachedBitmap(base, px) ?: return null
        val key = blurKey(cacheKey(base, px), blurStrength)
        val blurred = withContext(Dispatchers.IO) { blurBitmap(source, blurStrength) }

        blurCache[key] = blurred
        synchronized(blurLruKeys) {
            blurLruKeys.remove(key)
            blurLruKeys.addLast(key)
            // The blur tier is capped by entry count only; its bitmaps are not counted in
            // totalBytes.
            while (blurLruKeys.size > 32) {
                blurCache.remove(blurLruKeys.removeFirst())
            }
        }
        return blurred
    }

    /**
     * Lists `*.cover` files carrying a `@{size}` suffix. On the first listing, cover
     * files without a size suffix are deleted.
     */
    internal fun listCoverFiles(): List<Path> {
        if (!cacheDir.isDirectory()) return emptyList()
        val files: List<Path> = runCatching {
            Files.list(cacheDir).use { stream ->
                stream.filter { isCoverFile(it) }.toList()
            }
        }.getOrDefault(emptyList())
        if (!indexScanned) {
            // Set before deleting, so the sweep runs at most once per process even when some
            // deletions fail.
            indexScanned = true
            files.filter { '@' !in it.fileName.toString() }
                .forEach { runCatching { Files.deleteIfExists(it) } }
        }
        // Digests are hex, so '@' appears in a name only as the size separator.
        return files.filter { '@' in it.fileName.toString() }
    }

    private fun isCoverFile(path: Path): Boolean {
        if (!path.isRegularFile()) return false
        val name = path.fileName.toString()
        return name.endsWith(".cover")
    }

    /** Decode [bytes] into at most [coverDecodeMaxDimension](px) on its long edge. */
    fun decodeScaled(bytes: ByteArray, px: Int): ImageBitmap {
        // makeFromEncoded throws on bytes it cannot decode; decodeFile and fetchAndDecode catch
        // that.
        val source = Image.makeFromEncoded(bytes)
        val ceiling = coverDecodeMaxDimension(px)
        if (max(source.width, source.height) <= ceiling) {
            return try {
                source.toComposeImageBitmap()
            } finally {
                source.close()
            }
        }
        // For example, 4000×3000 with a ceiling of 1600 scales by 0.4 to 1600×1200.
        val (dstW, dstH) = proportionalFit(source.width, source.height, ceiling)
        val surface = Surface.makeRasterN32Premul(dstW, dstH)
        try {
            val canvas = surface.canvas
            canvas.drawImageRect(
                source,
                Rect.makeWH(source.width.toFloat(), source.height.toFloat()),
                Rect.makeWH(dstW.toFloat(), dstH.toFloat()),
                SamplingMode.LINEAR,
                null,
                true,
            )
            return snapshotBitmap(surface)
        } finally {
            source.close()
            surface.close()
        }
    }

    /** Long-edge decode limit: 1600 for [ORIGINAL_SIZE], [px] when positive, otherwise unlimited. */
    fun coverDecodeMaxDimension(px: Int): Int =
        if (px == ORIGINAL_SIZE) 1600 else if (px > 0) px else Int.MAX_VALUE

    /** Scales [width]×[height] down so its long edge fits [maxDimension], keeping each side ≥ 1. */
    fun proportionalFit(width: Int, height: Int, maxDimension: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= maxDimension) return width to height
        val scale = maxDimension.toDouble() / longest
        // A 10000×5 image fitted to 400 would round its short side to 0; the floor of 1 keeps the
        // surface size valid.
        return (width * scale).roundToInt().coerceAtLeast(1) to
            (height * scale).roundToInt().coerceAtLeast(1)
    }

    // ── Artwork URL key + id parse ────────────────────────────────

    /**
     * Parses the `id` and `size` query parameters of an artwork URL.
     *
     * @return `(id, size)`, with size 0 when absent, or null without a query or an id.
     */
    fun parseArtworkUrl(url: String?): Pair<String, Int>? {
        if (url == null) return null
        // For "…?id=a%20b&size=300" the result is ("a b", 300); a missing or non-numeric size
        // gives 0, and for a repeated parameter the last one wins.
        val query = url.substringAfter('?', missingDelimiterValue = "")
        if (query.isEmpty()) return null
        var id: String? = null
        var size: Int? = null
        for (pair in query.split('&')) {
            val eq = pair.substringBefore('=')
            val value = pair.substringAfter('=', missingDelimiterValue = "")
            when (eq) {
                "id" -> id = value.urlDecode()
                "size" -> size = value.toIntOrNull()
            }
        }
        return Pair(id ?: return null, size ?: 0)
    }

    /** URL query decode, returning the input unchanged when it cannot be decoded. */
    private fun String.urlDecode(): String =
        runCatching { URLDecoder.decode(this, "UTF-8") }.getOrDefault(this)

    /** Whether covers of size [px] go through the caches ([ORIGINAL_SIZE] does not). */
    fun isCacheableSize(px: Int): Boolean = px != ORIGINAL_SIZE

    internal fun coverPath(key: String, px: Int): Path =
        cacheDir.resolve("${sha256(key)}@$px.cover")

    /** Open the disk file as a Compose bitmap, scaled; an undecodable file is deleted. */
    internal fun decodeFile(path: Path, px: Int): ImageBitmap? {
        if (!path.isRegularFile()) return null
        return try {
            decodeScaled(path.readBytes(), px)
        } catch (e: Throwable) {
            // A file that cannot be read or decoded is removed, so the next load downloads it
            // afresh.
            runCatching { Files.deleteIfExists(path) }
            null
        }
    }

    /** Atomic write of fetched [bytes] as the `{key}@{px}.cover` file; failures are ignored. */
    internal fun writeDiskCover(key: String, px: Int, bytes: ByteArray) {
        runCatching {
            cacheDir.createDirectories()
            val target = coverPath(key, px)
            // The temporary file is created in the cache directory itself, so the move stays on
            // one file system and readers never see a partially written cover.
            val tmp = Files.createTempFile(cacheDir, "cover", ".tmp")
            tmp.writeBytes(bytes)
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Lowercase hex SHA-256 of [text] — the disk-cache key digest. */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** The hex digest that starts a cover's file names ([CachedCoverLoader] lists them). */
    internal fun sha256Hex(text: String): String = sha256(text)

    /** The sizes to try for a cover at [px]: those on disk and those asked for so far, in [orderSizes] order. */
    fun missingSizes(onDisk: Collection<Int>, requested: Collection<Int>, px: Int): List<Int> =
        orderSizes(onDisk.toSet() + requested, px)

    // ── Public API ─────────────────────────────────────────────

    /** Bitmap memory byte cost: width * height * 4 (ARGB), capped at 16 MB. */
    fun estimateBytesForDimensions(width: Int, height: Int): Long =
        (width.toLong() * height * 4L).coerceAtMost(16L * 1024 * 1024)

    /** Loads the cover of [base] at [px] into the cache unless it is there: STORED once it is, MISSING without an address for it, UNAVAILABLE when it could not be had. */
    suspend fun ensureCover(base: String, px: Int, urlFor: (String, Int) -> String?): app.renlevo.android.model.CreditSync.StoreResult {
        val address: (String, Int) -> String? = { b, p -> urlFor(b, p)?.takeIf { it.isNotBlank() } }
        return when {
            loadBitmap(base, px, address) != null -> app.renlevo.android.model.CreditSync.StoreResult.STORED
            address(base, px) == null -> app.renlevo.android.model.CreditSync.StoreResult.MISSING
            else -> app.renlevo.android.model.CreditSync.StoreResult.UNAVAILABLE
        }
    }

    /** The cover of [base] at [px], from memory, from disk or from the server. */
    suspend fun getOrLoadCover(base: String, px: Int, urlFor: (String, Int) -> String?): ImageBitmap? = loadBitmap(base, px, urlFor)

    /**
     * Load a cover bitmap. Tries the memory tier, then (when the disk cache is enabled)
     * the disk file of the exact size, pre-filling the memory tier from the nearest other
     * disk size, and finally downloads from [urlFor]. Repeated misses back off per
     * [BackoffPolicy]; concurrent callers for the same key share one download.
     *
     * @param base The stable identifier the cache and disk keys are derived from.
     * @param px Requested size in pixels.
     * @return The resolved bitmap, or null if all tiers failed.
     */
    suspend fun loadBitmap(base: String, px: Int, urlFor: (String, Int) -> String?): ImageBitmap? {
        // Read once so every tier of this call follows the same disk decision even if the provider
        // changes mid-load.
        val diskEnabled = diskCacheEnabled()

        // In-memory hit — no suspend, no back-off needed.
        bitmapCache[cacheKey(base, px)]?.let { return it }

        val key = cacheKey(base, px)
        val misses = missCounts[key] ?: 0
        if (!BackoffPolicy.shouldRetry(misses, lastAttempt[key] ?: 0L, System.currentTimeMillis())) {
            // add succeeds only for the first refusal, so the notice prints once per key until a
            // successful fetch removes it.
            if (inFlightKeys.add(key)) {
                System.err.println(
                    "[RenleVo] artwork: cover $base at size $px has missed $misses times, backing off; " +
                        "it will keep being retried, at most every ${BackoffPolicy.retryDelaysMs.last() / 1000}s",
                )
            }
            return null
        }
        // Stamped before the disk tiers and urlFor run, so a disk hit or a null URL still restarts
        // the back-off timer.
        lastAttempt[key] = System.currentTimeMillis()

        if (diskEnabled) {
            loadDiskBitmap(base, px)?.let {
                putBitmap(base, px, it)
                return it
            }
            // The nearest disk size is put under its own size, not px, so getCachedBitmap can fall
            // back to it while the exact size downloads.
            loadNearestDiskBitmap(base, px)?.let { (size, bitmap) ->
                putBitmap(base, size, bitmap)
            }
        }
        val url = urlFor(base, px) ?: return null

        val deferred = CompletableDeferred<ImageBitmap?>()
        // putIfAbsent picks exactly one owner per key; every later caller awaits the owner's
        // result instead of downloading again.
        val existing = inflightDecodes.putIfAbsent(key, deferred)
        // When the owning fetch was cancelled, the deferred fails with a CancellationException;
        // ensureActive rethrows it only if this waiter is itself cancelled, otherwise the waiter
        // just gets null. Other failures of the owner propagate to every waiter.
        if (existing != null) {
            return try {
                existing.await()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
                null
            }
        }
        try {
            val bitmap = fetchAndDecode(base, px, key, url, diskEnabled)
            deferred.complete(bitmap)
            return bitmap
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // The two-argument remove clears the entry only while it still maps to this deferred,
            // so a newer fetch registered under the same key is never dropped.
            inflightDecodes.remove(key, deferred)
        }
    }

    /** Downloads and decodes one cover under the fetch semaphore, recording misses and hits. */
    private suspend fun fetchAndDecode(
        base: String,
        px: Int,
        key: String,
        url: String,
        diskEnabled: Boolean,
    ): ImageBitmap? = decodeSemaphore.withPermit {
        // Checked again under the permit, because another load may have filled the memory tier
        // while this one waited for a slot.
        bitmapCache[key]?.let { return@withPermit it }
        withContext(Dispatchers.IO) {
            val bytes = downloadBytes(url)
            val bitmap = bytes?.let { runCatching { decodeScaled(it, px) }.getOrNull() }
            // An empty download and undecodable bytes both count as a miss, so repeated failures
            // feed the same back-off counter.
            if (bytes == null || bitmap == null) {
                missCounts.merge(key, 1) { old, add -> old + add }
                null
            } else {
                missCounts.remove(key)
                lastAttempt.remove(key)
                inFlightKeys.remove(key)
                // The raw downloaded bytes go to disk, not the scaled bitmap, so a later disk read
                // decodes them again at that size.
                if (diskEnabled) writeDiskCover(base, px, bytes)
                putBitmap(base, px, bitmap)
                bitmap
            }
        }
    }

    /** Raw bytes of the disk cover at exactly [px]; null when disabled, absent, over 64 MB or unreadable. */
    fun loadDiskBytes(base: String, px: Int): ByteArray? {
        if (!diskCacheEnabled()) return null
        val path = coverPath(base, px)
        return runCatching {
            // The returns inside runCatching leave loadDiskBytes directly, since the block is
            // inlined.
            if (!Files.isRegularFile(path)) return null
            if (Files.size(path) > 64L * 1024 * 1024) return null
            Files.readAllBytes(path)
        }.getOrNull()
    }

    /** Decodes the disk cover at exactly [px]. */
    private suspend fun loadDiskBitmap(base: String, px: Int): ImageBitmap? =
        withContext(Dispatchers.IO) { decodeFile(coverPath(base, px), px) }

    /** Decodes the best other disk size for [base], in [orderSizes] order, with that size. */
    private suspend fun loadNearestDiskBitmap(base: String, px: Int): Pair<Int, ImageBitmap>? =
        withContext(Dispatchers.IO) {
            val prefix = sha256(base) + "@"
            val sizes = listCoverFiles().mapNotNull { path ->
                val name = path.fileName.toString()
                if (name.startsWith(prefix)) name.removePrefix(prefix).removeSuffix(".cover").toIntOrNull() else null
            }
            // px is left out because loadDiskBitmap has already tried that exact file.
            orderSizes(sizes.toSet() - px, px).firstNotNullOfOrNull { size ->
                decodeFile(coverPath(base, size), size)?.let { size to it }
            }
        }

    /**
     * Sizes from [candidates] (without [px]) that precede, in [orderSizes] order,
     * the first size already in [present].
     */
    fun sizesToFetch(candidates: Collection<Int>, present: Collection<Int>, px: Int): List<Int> {
        val presentSet = present.toSet()
        val candidateSet = candidates.toSet() - px
        // With candidates 200 and 800, present 100 and px 400, the order is 800, 200, 100;
        // fetching stops at 100, giving 800, 200.
        return orderSizes(candidateSet + presentSet, px)
            .takeWhile { it !in presentSet }
            .filter { it in candidateSet }
    }

    /** Whether a disk cover exists for [base] at exactly [px]. */
    fun hasDiskCover(base: String, px: Int): Boolean =
        Files.isRegularFile(coverPath(base, px))

    /** Sizes worth keeping on disk: 400 plus the preferred display size. */
    fun prefetchSizes(highDensity: Boolean): List<Int> =
        listOfNotNull(400, CoverSizes.preferredSize(highDensity, false)).distinct()

    /** [prefetchSizes] with 700 in front. */
    fun extendedPrefetchSizes(highDensity: Boolean): List<Int> =
        (listOf(700) + prefetchSizes(highDensity)).distinct()

    /** Raw bytes of the best non-empty disk cover for [base] at a size other than [px]. */
    fun loadNearestDiskBytes(base: String, px: Int): ByteArray? {
        val digest = sha256(base)
        val files = listCoverFiles().mapNotNull { path ->
            val name = path.fileName.toString()
            if (!name.startsWith("$digest@")) {
                null
            } else {
                name.removePrefix("$digest@").removeSuffix(".cover").toIntOrNull()?.let { it to path }
            }
        }.toMap()
        for (size in orderSizes(files.keys - px, px)) {
            val bytes = runCatching { Files.readAllBytes(files.getValue(size)) }.getOrNull()
            // An empty file is skipped and the next size in order is tried.
            if (bytes != null && bytes.isNotEmpty()) return bytes
        }
        return null
    }

    /** Loads every cacheable size of [sizes] that is not yet on disk; no-op while the disk cache is disabled. */
    suspend fun prefetch(base: String, sizes: List<Int>, urlFor: (String, Int) -> String?) {
        if (!diskCacheEnabled()) return
        for (px in sizes) {
            if (isCacheableSize(px) && !hasDiskCover(base, px)) {
                // Each size goes through loadBitmap in turn, so back-off and download sharing
                // apply to prefetches as well.
                loadBitmap(base, px, urlFor)
            }
        }
    }

    /** Downloads the cover at [px] straight to disk without decoding it into memory. */
    suspend fun prefetchToDisk(base: String, px: Int, urlFor: (String, Int) -> String?): ArtworkPrefetch.Outcome {
        if (!diskCacheEnabled() || !isCacheableSize(px)) return ArtworkPrefetch.Outcome.UNAVAILABLE
        if (hasDiskCover(base, px)) return ArtworkPrefetch.Outcome.STORED
        val url = urlFor(base, px) ?: return ArtworkPrefetch.Outcome.MISSING
        // This shares the fetch permits with loadBitmap but never touches the memory tier or the
        // miss counters.
        return decodeSemaphore.withPermit {
            withContext(Dispatchers.IO) {
                val bytes = downloadBytes(url)
                if (bytes == null || bytes.isEmpty()) {
                    ArtworkPrefetch.Outcome.UNAVAILABLE
                } else {
                    writeDiskCover(base, px, bytes)
                    ArtworkPrefetch.Outcome.STORED
                }
            }
        }
    }

    // ── Disk cache size tracking ────────────────────────

    /** Aggregate byte size of the cover files on disk; unreadable files count as 0. */
    fun getDiskBytes(): Long =
        listCoverFiles().sumOf { runCatching { Files.size(it) }.getOrDefault(0L) }

    /** Number of cover files on disk. */
    val diskCount: Int get() = listCoverFiles().size

    /** Drops every tier ([clearAll]) and the back-off, so each cover shown is fetched again. */
    fun refresh() {
        clearAll()
        lastAttempt.clear()
    }

    /** Clears the memory and blur tiers, the size index, the miss counters and the cover files on disk. */
    fun clearAll() {
        bitmapCache.clear()
        blurCache.clear()
        synchronized(blurLruKeys) {
            blurLruKeys.clear()
        }
        sizeIndex.clear()
        synchronized(lruKeys) {
            lruKeys.clear()
            lruSizes.clear()
            totalBytes = 0
        }
        missCounts.clear()
        listCoverFiles().forEach { file ->
            runCatching { Files.deleteIfExists(file) }
        }
    }
}
