package app.renlevo.android.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A custom Home row: a name, how its contents are filled, and the order they are shown in.
 * A missing `id` gets a random UUID and a missing `order` defaults to [Order.IN_ORDER].
 */
@Serializable
data class CustomHomeRow(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val fill: Fill,
    val order: Order = Order.IN_ORDER,
) {
    @Serializable
    sealed interface Fill {
        /** Filled by a text prefix. */
        @Serializable
        @SerialName("prefix")
        data class Prefix(val text: String) : Fill

        /** Filled by owner, optionally limited to public entries. */
        @Serializable
        @SerialName("owner")
        data class ByOwner(val owner: Owner, val onlyPublic: Boolean = false) : Fill

        /** Filled by an explicit list of ids. */
        @Serializable
        @SerialName("manual")
        data class Manual(val ids: List<String>) : Fill
    }

    @Serializable
    sealed interface Owner {
        /**
         * Has no fields, so it is stored as its tag alone.
         */
        @Serializable
        @SerialName("mine")
        data object Mine : Owner
        @Serializable
        @SerialName("named")
        data class Named(val name: String) : Owner
    }

    @Serializable
    enum class Order {
        /**
         * These strings, not the constant names, are stored, so constants may be renamed but these
         * must stay.
         */
        @SerialName("inOrder")
        IN_ORDER,
        @SerialName("shuffle")
        SHUFFLE,
    }
}
