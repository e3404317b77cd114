/*
 * Turns viewport height, cover height and two anchor positions into one offset.
 */
package app.renlevo.android.model

internal object CurveMath {
    fun center(extent: Float, leading: Float, trailing: Float): Float {
        return extent / 2f + (leading + trailing) / 2f
    }

    fun computeOffset(viewportHeight: Float, coverHeight: Float, prevAnchor: Float, nextAnchor: Float): Float {
        // Equals viewportHeight/2 + (2·prevAnchor − coverHeight − nextAnchor)/2.
        return center(viewportHeight, prevAnchor - coverHeight, -(nextAnchor - prevAnchor))
    }
}
