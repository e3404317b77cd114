/*
 * Outcomes of a recent-singles scan; any found tracks take precedence over read failures.
 */
package app.renlevo.android.model

enum class RecentSinglesStatus { TRACKS, NO_SINGLES, NOTHING_COULD_BE_READ }
