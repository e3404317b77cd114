package app.renlevo.android.model

/**
 * Trims the list to the current item and the ones after it. Returns an empty
 * list when disabled, when shuffled, or when the current index is out of range.
 */
object ListWindower {
    /**
     * The current item and the upcoming ones, or an empty list.
     */
    fun <T> tailAfter(receipt: List<T>, currentReceiptIndex: Int, enabled: Boolean, shuffled: Boolean): List<T> =
        if (!enabled || shuffled || currentReceiptIndex !in receipt.indices) emptyList()
        else receipt.drop(currentReceiptIndex) // current + upcoming
}
