/*
 * Pairs an optional last-modified value with a count of index letters.
 */
package app.renlevo.android.api.sync

data class IndexesGateAnswer(val lastModified: Long?, val letterCount: Int)
