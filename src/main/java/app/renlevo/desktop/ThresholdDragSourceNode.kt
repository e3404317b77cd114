package app.renlevo.desktop

import androidx.compose.ui.draganddrop.DragAndDropSourceModifierNode
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNode
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

/**
 * A ModifierNode that holds a DragAndDropSourceModifierNode as a delegate and,
 * where that node needs it, requests the transfer from a thresholded mouse drag.
 */
internal class ThresholdDragSourceNode(
    var drawDecoration: (DrawScope.() -> Unit)?,
    var transferData: (Offset) -> DragAndDropTransferData,
) : DelegatingNode(),
    DrawModifierNode,
    LayoutAwareModifierNode {
    /**
     * This stays zero until the first remeasure. A drag before then gets a zero-size decoration.
     */
    private var size: IntSize = IntSize.Zero
    private var dragLayer: GraphicsLayer? = null

    /**
     * The lambda reads drawDecoration, transferData and dragLayer when the drag starts, so values
     * set by update() apply.
     */
    private val dragSourceNode =
        delegate(
            DragAndDropSourceModifierNode { offset ->
                val decoration: DrawScope.() -> Unit =
                    drawDecoration
                        ?: dragLayer?.let { layer ->
                            // Default decoration: draw the layer recorded from the content.
                            fun DrawScope.() {
                                drawLayer(layer)
                            }
                        } ?: {
                            // No layer recorded yet: draw nothing.
                        }
                // The decoration is sized to the last measured size of this node.
                startDragAndDropTransfer(transferData(offset), size.toSize(), decoration)
            },
        )

    private var pointerInputNode: SuspendingPointerInputModifierNode? = null

    /**
     * The null check stops a second delegate being added. onDetach clears it, so each attach adds
     * a fresh one.
     */
    override fun onAttach() {
        // If the drag source needs an explicit request, add a pointer input delegate that makes it
        if (dragSourceNode.isRequestDragAndDropTransferRequired && pointerInputNode == null) {
            pointerInputNode =
                delegate(
                    SuspendingPointerInputModifierNode {
                        detectThresholdDrag { offset ->
                            dragSourceNode.requestDragAndDropTransfer(offset)
                        }
                    },
                )
        }
    }

    override fun onDetach() {
        // Undelegating here lets the next attach add a new delegate.
        pointerInputNode?.let { undelegate(it) }
        pointerInputNode = null
        // The layer is released on detach. draw() creates a new one on the next attach.
        dragLayer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
        dragLayer = null
    }

    override fun onPlaced(coordinates: LayoutCoordinates) {
        dragSourceNode.onPlaced(coordinates)
    }

    override fun onRemeasured(size: IntSize) {
        // Size is stored before forwarding, so the drag callback sees the same size as the
        // delegate.
        this.size = size
        dragSourceNode.onRemeasured(size)
    }

    override fun ContentDrawScope.draw() {
        // Only capture a layer when no custom decoration is provided.
        if (drawDecoration != null) {
            // With a custom decoration no layer is recorded, and content draws directly.
            drawContent()
        } else {
            // The layer is created on the first draw and reused after that.
            val layer = dragLayer ?: requireGraphicsContext().createGraphicsLayer().also { dragLayer = it }
            // Content is recorded into the layer and then drawn from it, so the screen and the
            // default drag image use one recording.
            layer.record { this@draw.drawContent() }
            drawLayer(layer)
        }
    }
}
