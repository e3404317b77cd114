/*
 * Wraps the two drag callbacks as a modifier element; as a data class, a change in either lambda
 * tells Compose to call update instead of rebuilding the node.
 */
package app.renlevo.desktop

import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * Custom ModifierNodeElement for ThresholdDragSourceNode
 */
internal data class ThresholdDragSourceElement(
    val drawDragDecoration: (DrawScope.() -> Unit)?,
    val transferData: (Offset) -> DragAndDropTransferData,
) : ModifierNodeElement<ThresholdDragSourceNode>() {
    override fun create(): ThresholdDragSourceNode =
        ThresholdDragSourceNode(
            drawDragDecoration,
            transferData,
        )

    /**
     * Assigning in place keeps the node's recorded layer and pointer-input delegate; the next draw
     * and drag read the new callbacks.
     */
    override fun update(node: ThresholdDragSourceNode) {
        node.drawDecoration = drawDragDecoration
        node.transferData = transferData
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "thresholdDragAndDropSource"
    }
}
