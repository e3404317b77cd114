package app.renlevo.desktop.scenes

/** Every page in the first-run setup flow, in order. */
enum class SetupPage {
    /**
     * Declaration order is the flow order, so moving an entry moves its page.
     */
    WELCOME,
    SCROBBLING,
    PLAYBACK,
    LYRICS,
    MAKE_IT_YOURS,
    SIZE_AND_SHAPE,
    MOTION_AND_COLOR,
    IMPORT_HISTORY,
    WORTH_KNOWING_ABOUT,
}
