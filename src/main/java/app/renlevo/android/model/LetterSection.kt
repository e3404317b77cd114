package app.renlevo.android.model

/**
 * A section of items grouped under one letter.
 */
data class LetterSection<T>(
    val id: String,
    val letter: String,
    val items: List<T>,
)
