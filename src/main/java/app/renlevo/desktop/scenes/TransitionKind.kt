package app.renlevo.desktop.scenes

/** Kind of scene transition. */
enum class TransitionKind { SWIPE, CHANGE }
