/*
 * Holds one serializable filter condition: a field, an operator and a string value. Field decides
 * which operators may pair with it, which operator a new rule starts with and what hint the value
 * input shows. Op says whether any value must be entered. The data class does not check that op is
 * one of field.getAllowedOperators(), so callers must keep that pairing.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class SmartRule(
    val field: Field,
    val op: Op,
    val value: String = ""
) {
    @Serializable
    enum class Field(
        val label: String,
        val isNumeric: Boolean = false
    ) {
        TITLE("Title"),
        ARTIST("Artist"),
        ALBUM("Album"),
        GENRE("Genre"),
        YEAR("Year", isNumeric = true),
        BPM("BPM"),
        RATING("Rating", isNumeric = true),
        STARRED("Starred"),
        PLAY_COUNT("Play count", isNumeric = true),
        DATE_ADDED("Date added"),
        DURATION("Duration", isNumeric = true),
        FORMAT("Format"),
        GROUPING("Grouping"),
        LAST_PLAYED("Last played"),
        PLAYLIST("Playlist");

        /**
         * Each when here lists every Field with no else branch, so adding a Field will not compile
         * until it gets its own operator list.
         */
        fun getAllowedOperators(): List<Op> = when (this) {
            TITLE, ARTIST, ALBUM, GENRE, FORMAT, GROUPING -> listOf(
                Op.CONTAINS, Op.NOT_CONTAINS, Op.IS, Op.IS_NOT
            )
            YEAR, RATING, PLAY_COUNT, DURATION -> listOf(
                Op.GREATER_OR_EQUAL, Op.LESS_OR_EQUAL, Op.IS, Op.IS_NOT
            )
            BPM -> listOf(Op.GREATER_OR_EQUAL, Op.LESS_OR_EQUAL)
            DATE_ADDED, LAST_PLAYED -> listOf(Op.IN_LAST_DAYS, Op.NOT_IN_LAST_DAYS)
            PLAYLIST -> listOf(Op.IS, Op.IS_NOT)
            STARRED -> listOf(Op.IS_TRUE, Op.IS_FALSE)
        }

        fun getDefaultOperator(): Op = when (this) {
            TITLE, ARTIST, ALBUM, GENRE, FORMAT, GROUPING -> Op.CONTAINS
            YEAR, RATING, PLAY_COUNT, DURATION, BPM -> Op.GREATER_OR_EQUAL
            DATE_ADDED -> Op.IN_LAST_DAYS
            // A typed "30" therefore reads as not played in the last 30 days.
            LAST_PLAYED -> Op.NOT_IN_LAST_DAYS
            PLAYLIST -> Op.IS
            STARRED -> Op.IS_TRUE
        }

        fun getValuePlaceholder(): String = when (this) {
            YEAR -> "Year"
            RATING -> "1-5"
            DURATION -> "Seconds"
            BPM -> "BPM"
            DATE_ADDED, LAST_PLAYED -> "Days"
            else -> "Value"
        }
    }

    @Serializable
    enum class Op(val label: String) {
        IS("is"),
        IS_NOT("is not"),
        CONTAINS("contains"),
        NOT_CONTAINS("does not contain"),
        GREATER_OR_EQUAL("is at least"),
        LESS_OR_EQUAL("is at most"),
        IN_LAST_DAYS("in the last (days)"),
        NOT_IN_LAST_DAYS("not in the last (days)"),
        IS_TRUE("yes"),
        IS_FALSE("no");

        /**
         * STARRED rules carry their meaning in the operator alone, so value stays at its empty
         * default.
         */
        val needsValue: Boolean
            get() = this != IS_TRUE && this != IS_FALSE
    }
}
