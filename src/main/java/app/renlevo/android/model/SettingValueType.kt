package app.renlevo.android.model

/**
 * Value type of a backed-up setting.
 */
enum class SettingValueType { BOOL, NUMBER, STRING, STRING_LIST, NUMBER_LIST, BLOB }
