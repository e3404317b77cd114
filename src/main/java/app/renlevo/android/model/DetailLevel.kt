/*
 * Two detail levels: EXTENDED reports a width of 3 and height of 2, CONCISE reports 1 by 1.
 */
package app.renlevo.android.model

enum class DetailLevel {
    CONCISE, EXTENDED;

    val width: Int get() = if (this == EXTENDED) 3 else 1
    val height: Int get() = if (this == EXTENDED) 2 else 1

    val isExtended: Boolean get() = this == EXTENDED
}
