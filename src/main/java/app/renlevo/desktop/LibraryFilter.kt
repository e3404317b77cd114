/*
 * Declares one enum with exactly three constants: ALL, FAVOURITES and DOWNLOADS.
 */
package app.renlevo.desktop

enum class LibraryFilter { ALL, FAVOURITES, DOWNLOADS }
