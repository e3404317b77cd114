package app.renlevo.android.model

/**
 * An item chosen for the mix together with the slot that placed it and its clock slot.
 */
data class MixForNowChoice<T : Mix>(val item: T, val slot: String, val clockSlot: String) {
    /**
     * The key comes from the item alone, so slot and clockSlot never change it.
     */
    val itemKey: String get() = item.label
}
