/*
 * Holds the two choices for the second colour and parses stored setting text into one; null, blank
 * or unmatched text yields ACCENT, and either the label or the enum name matches.
 */
package app.renlevo.android.model

/**
 * 第二色的两档取向，默认跟随 accent。
 */
enum class LyricsLineColor(val label: String) {
    ACCENT("accent"),
    WHITE("white");

    companion object {
        private val DEFAULT = ACCENT

        val default: LyricsLineColor get() = DEFAULT

        /** 宽松解析设置项常量（trim + 忽略大小写，匹配 label 或 name）；无匹配回落默认。 */
        fun fromName(raw: String?): LyricsLineColor {
            val key = raw?.trim() ?: return DEFAULT
            return entries.firstOrNull { it.label.equals(key, true) || it.name.equals(key, true) } ?: DEFAULT
        }
    }
}
