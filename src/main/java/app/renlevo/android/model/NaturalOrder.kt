package app.renlevo.android.model

/** The natural string order of [naturalCompare], as callers name it; also called SortKeyComparator. */
object NaturalOrder {
    fun naturalCompare(a: String?, b: String?): Int = app.renlevo.android.model.naturalCompare(a, b)
}

typealias SortKeyComparator = NaturalOrder
