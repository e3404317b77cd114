package app.renlevo.android.model

/**
 * One typed value per setting: text, flag, integer or string list.
 */
sealed interface SettingValue {
    data class Text(val value: String) : SettingValue
    data class Bool(val value: Boolean) : SettingValue
    data class Num(val value: Int) : SettingValue
    data class Items(val value: List<String>) : SettingValue
}
