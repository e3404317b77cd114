package app.renlevo.desktop.data

/**
 * Category attached to surfaced errors:
 *  - [NETWORK] — a network failure.
 *  - [AUTH] — an authentication failure.
 */
enum class ErrorCategory { NETWORK, AUTH }
