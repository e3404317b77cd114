/*
 * Names the three kinds of collection as a fixed enum.
 */
package app.renlevo.desktop.scenes

enum class CollectionType { ALBUM, ARTIST, PLAYLIST }
