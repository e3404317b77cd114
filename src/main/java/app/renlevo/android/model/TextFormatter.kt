package app.renlevo.android.model

/** Text as the lists show it: trimmed, with runs of white space made one space; null gives "". */
object TextFormatter {
    fun format(text: String?): String = text?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
}
