/*
 * Holds a serializable snapshot of a play queue, made of its track ids, current index, playback
 * position, shuffle and repeat modes, and save and update times, along with helpers that turn it
 * into display text. The create factory fills in defaults before building the data class.
 * labelWithDate pairs a name with a date produced by dateFormatter. buildSubtitle joins the track
 * count, the last track title and a position formatted by formatDuration.
 */
package app.renlevo.android.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SavedPlayQueue(
    val id: String,
    val name: String,
    val sourceLabel: String,
    val trackIds: List<String>,
    val index: Int,
    val lastTrackId: String? = null,
    val lastTrackTitle: String? = null,
    val lastTrackArtist: String? = null,
    val coverArtId: String? = null,
    val positionSeconds: Double,
    val shuffleMode: ShuffleMode,
    val repeatMode: RepeatMode,
    val savedAtMs: Long,
    val updatedAtMs: Long,
) {
    val trackCount: Int get() = trackIds.size

    /**
     * Negative positions clamp to zero, and fractions below a millisecond are truncated, so 1.2345
     * seconds gives 1234 ms.
     */
    val positionMs: Long get() = (positionSeconds.coerceAtLeast(0.0) * 1000.0).toLong()

    companion object {
        // When updatedAtMs is null it takes the value of savedAtMs. Each call without an explicit
        // id gets a fresh random UUID string.
        fun create(
            name: String,
            sourceLabel: String,
            trackIds: List<String>,
            index: Int,
            lastTrackId: String?,
            lastTrackTitle: String?,
            lastTrackArtist: String?,
            coverArtId: String?,
            positionSeconds: Double,
            shuffleMode: ShuffleMode,
            repeatMode: RepeatMode,
            savedAtMs: Long,
            updatedAtMs: Long? = null,
            id: String = UUID.randomUUID().toString(),
        ) = SavedPlayQueue(
            id = id, name = name, sourceLabel = sourceLabel, trackIds = trackIds,
            index = index, lastTrackId = lastTrackId, lastTrackTitle = lastTrackTitle,
            lastTrackArtist = lastTrackArtist, coverArtId = coverArtId,
            positionSeconds = positionSeconds, shuffleMode = shuffleMode,
            repeatMode = repeatMode, savedAtMs = savedAtMs,
            updatedAtMs = updatedAtMs ?: savedAtMs,
        )

        /**
         * 生成 `"base, <date>"`。
         * base 为空（trim 后）时使用 [fallback]。
         */
        fun labelWithDate(
            text: String,
            epochMillis: Long,
            fallback: String,
            formatDate: (Long) -> String = dateFormatter(),
        ): String {
            val trimmed = text.trim()
            // Whitespace-only text also falls back, so "  " with fallback "Queue" yields "Queue, "
            // followed by the formatted date.
            val base = trimmed.ifEmpty { fallback }
            return "$base, ${formatDate(epochMillis)}"
        }

        /**
         * 返回按 [locale] 与 [zone] 把毫秒时间戳格式化为中等长度日期的函数。
         */
        fun dateFormatter(
            locale: Locale = Locale.getDefault(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): (Long) -> String {
            // The formatter is built once and captured by the returned lambda. The zone is applied
            // to each timestamp when the lambda runs.
            val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
            return { epochMillis -> formatEpochMillis(formatter, zone, epochMillis) }
        }

        private fun formatEpochMillis(
            formatter: DateTimeFormatter,
            zone: ZoneId,
            epochMillis: Long,
        ): String = formatter.format(Instant.ofEpochMilli(epochMillis).atZone(zone))

        /**
         * `< 1 小时` → `m:ss`；`>= 1 小时` → `h:mm:ss`。
         */
        fun formatDuration(seconds: Double): String {
            // Negative input clamps to zero and fractions are truncated. For example, 3725.9 gives
            // h=1, m=2, s=5, so "1:02:05", while 65.0 gives "1:05".
            val total = seconds.coerceAtLeast(0.0).toLong()
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            return if (h > 0) {
                String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
            } else {
                String.format(Locale.ROOT, "%d:%02d", m, s)
            }
        }

        /**
         * `"<N 首> · <最后一首> · <播放位置>"`。
         * 最后一首为空时仅显示 `"<N 首> · <播放位置>"`。
         * [formatCount] 由调用方注入 i18n 依赖。
         */
        fun buildSubtitle(
            queue: SavedPlayQueue,
            formatCount: (Int) -> String,
        ): String {
            val parts = mutableListOf<String>()
            parts.add(formatCount(queue.trackCount))
            val last = queue.lastTrackTitle
            if (!last.isNullOrEmpty()) {
                parts.add(last)
            }
            // The position always comes last. Locale.ROOT in formatDuration keeps the digits
            // independent of the device locale, so 90.0 shows as "1:30".
            parts.add(formatDuration(queue.positionSeconds))
            return parts.joinToString(" · ")
        }
    }
}
