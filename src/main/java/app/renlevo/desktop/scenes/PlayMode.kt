/*
 * Names four play modes, with ordinals following the declared order and SHUFFLE_MIX first.
 */
package app.renlevo.desktop.scenes

enum class PlayMode { SHUFFLE_MIX, RANDOM_ALBUM, FAVORITES, RANDOM_ARTIST }
