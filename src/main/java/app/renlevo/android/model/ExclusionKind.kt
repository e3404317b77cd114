/*
 * Lists the three kinds of exclusion an ExclusionRule can carry.
 */
package app.renlevo.android.model

enum class ExclusionKind { SCROBBLE, SHUFFLE, COLLECTION }
