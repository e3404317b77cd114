/*
 * Lists the three kinds of item that resolve handles in different ways.
 */
package app.renlevo.android.api

enum class MediaKind { SONG, ALBUM, ARTIST }
