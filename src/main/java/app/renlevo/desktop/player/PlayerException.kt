package app.renlevo.desktop.player

/**
 * Carries a [userMessage] meant to be shown to the user, separate from
 * [cause]'s own, potentially technical, message.
 */
class PlayerException(val userMessage: String, cause: Throwable?) : Exception(userMessage, cause)
