package app.renlevo.android.model

/**
 * Which kind of annotation to show with each lyric line.
 *
 * [OFF] renders lyrics without any annotations.
 */
enum class LyricsAnnotationMode {
    /**
     * Reordering entries changes their ordinal values and their order in entries.
     */
    OFF,
    ROMANIZATION,
    KANA_READING,
    FURIGANA,
    TRANSLATION,
}
