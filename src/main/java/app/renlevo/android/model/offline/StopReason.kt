/*
 * Enum of four stop reasons, ordered by declaration and compared by identity.
 */
package app.renlevo.android.model.offline

enum class StopReason { FINISHED, NOT_ALLOWED, SERVER_GONE, CANCELLED }
