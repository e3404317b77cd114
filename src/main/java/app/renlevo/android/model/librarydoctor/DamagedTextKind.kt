package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What kind of damage was found in a text field. */
@Serializable
enum class DamagedTextKind {
    /**
     * Values are encoded by these camelCase names. Changing one makes text written with the old
     * name fail to decode.
     */
    @SerialName("controlCharacters") CONTROL_CHARACTERS,
    @SerialName("replacementCharacter") REPLACEMENT_CHARACTER,
    @SerialName("mojibake") MOJIBAKE,
    @SerialName("underscoreForApostrophe") UNDERSCORE_FOR_APOSTROPHE,
}
