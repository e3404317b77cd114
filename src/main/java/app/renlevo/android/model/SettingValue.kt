/*
 * Holds one setting's value as text, boolean, integer or string list, as collected for encoding
 * into shared settings links.
 */
package app.renlevo.android.model

sealed interface SettingValue {
    data class TextValue(val value: String) : SettingValue
    data class BoolValue(val value: Boolean) : SettingValue
    data class NumValue(val value: Int) : SettingValue
    data class ItemsValue(val value: List<String>) : SettingValue
}
