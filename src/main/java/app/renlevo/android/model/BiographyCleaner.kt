package app.renlevo.android.model

/**
 * Server biographies and album notes come from Last.fm with a trailing link: the text before the
 * first link is kept, or, when nothing stands before it, the text without the "Read more" link.
 */
object BiographyCleaner {
    private val readMoreLink = Regex("""<a\s+href="[^"]*"\s*>\s*Read more on Last\.fm\s*</a>\.?""", RegexOption.IGNORE_CASE)

    fun clean(text: String): String {
        val beforeLink = text.substringBefore("<a href=").trim()
        if (beforeLink.isNotBlank()) return beforeLink
        return readMoreLink.replace(text, "").trim()
    }
}
