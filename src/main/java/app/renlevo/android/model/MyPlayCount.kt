/*
 * Pairs a play count with the source it came from.
 */
package app.renlevo.android.model

data class MyPlayCount(val count: Long, val source: MyPlayCountSource)
