package app.renlevo.android.model

/** Why a `renlevo://settings` link was refused. */
enum class SettingsLinkError {
    /** The link is not a `renlevo://settings` transport link at all. */
    NOT_A_SETTINGS_LINK,

    /** The query string carried no `v` (format version) parameter. */
    MISSING_VERSION,

    /** The `v` parameter was repeated, not an integer, or below 1. */
    UNSUPPORTED_VERSION,

    /** The link exceeded [SettingsLinkCodec.MAX_LINK_LENGTH] bytes. */
    TOO_LONG,

    /** The link exceeded [SettingsLinkCodec.MAX_PARAM_COUNT] parameters. */
    TOO_MANY_ITEMS,
}
