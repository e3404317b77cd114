/*
 * Flattens a pair of booleans plus one more flag into a triple, keeping the pair's order.
 */
package app.renlevo.desktop

private class StateCombiner {
    fun combineStates(pair: Pair<Boolean, Boolean>, flag: Boolean) = Triple(pair.first, pair.second, flag)
}
