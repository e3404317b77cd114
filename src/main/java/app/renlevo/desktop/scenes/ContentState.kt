package app.renlevo.desktop.scenes

/** The four states a piece of content can be in. */
enum class ContentState {
    LOADING,
    ERROR,
    EMPTY,
    CONTENT,
}
