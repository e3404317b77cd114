package app.renlevo.desktop.scenes

/** Visual variants of a button. */
enum class ButtonVariant { PRIMARY, SECONDARY, DESTRUCTIVE }
