/*
 * Two release kinds, each with the display title used for it.
 */
package app.renlevo.desktop.scenes

enum class ReleaseType(val title: String) { ALBUMS("Albums"), SINGLES("Singles") }
