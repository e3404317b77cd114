/*
 * Applies a name pair to the controller, then a map parsed from text, in that order.
 */
package app.renlevo.desktop

private class ApplyTwoMapsJob(
    private val controller: AppController,
    private val pairFirst: String,
    private val pairSecond: String,
    private val mapText: String,
) {
    suspend fun run() {
        controller.applyNamePair(pairFirst, pairSecond)
        controller.applyMap(parseLabelMap(mapText))
    }
}
