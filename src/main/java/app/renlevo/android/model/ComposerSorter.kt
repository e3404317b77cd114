/*
 * Helpers over artist lists: keep the composers and order them by natural comparison of sortKey,
 * or test whether any composer or role exists.
 */
package app.renlevo.android.model

fun sortedComposers(list: List<Artist>): List<Artist> =
    list.filter { it.isComposer }.sortedWith { a, b -> compareSortKeys(a, b) }

fun hasComposer(list: List<Artist>): Boolean = list.any { it.isComposer }

fun hasRoles(list: List<Artist>): Boolean = list.any { it.roles.isNotEmpty() }

private fun compareSortKeys(a: Artist, b: Artist): Int =
    NaturalOrder.naturalCompare(a.sortKey, b.sortKey)
