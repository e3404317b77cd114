/*
 * Wraps an existing AWT drop target so drags over the component also drive TextSessionRegistry and
 * NowPlaying. installDropTarget uses findDropTarget to locate the old target, then gives its
 * component a new DropTarget whose listener forwards enter, over, action-change and exit events to
 * it. Drops are not forwarded: the listener reads the text itself, hands it to
 * TextSessionRegistry.dispatchText, and then sends the old target a synthetic exit.
 */
package app.renlevo.desktop

import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.dnd.DropTargetEvent
import java.awt.dnd.DropTargetListener

/**
 * Replaces the first [DropTarget] found in [component]'s tree with one that forwards every event
 * to it and hands dropped text to [TextSessionRegistry]. Returns false when there is none.
 */
fun installDropTarget(component: Component) : Boolean {
    // Either lookup failing returns false before anything is replaced.
    val target = findDropTarget(component) ?: return false
    val awtTarget = target.component ?: return false
    val listener = object : DropTargetListener {
        override fun dragEnter(e: DropTargetDragEvent) {
            DndDebugLog.log("awt dragEnter action=${e.dropAction} src=${e.sourceActions}")
            // Sessions are ended before forwarding, so each drag starts without a session left
            // over from an earlier one.
            TextSessionRegistry.endAll()
            target.dragEnter(e)
            updateDragCursor(e)
        }

        override fun dragOver(e: DropTargetDragEvent) {
            target.dragOver(e)
            updateDragCursor(e)
        }

        override fun dropActionChanged(e: DropTargetDragEvent) {
            target.dropActionChanged(e)
            updateDragCursor(e)
        }

        override fun dragExit(e: DropTargetEvent) {
            DndDebugLog.log("awt dragExit")
            target.dragExit(e)
            TextSessionRegistry.endAll()
            NowPlaying.clear()
        }

        override fun drop(e: DropTargetDropEvent) {
            // AWT requires the drop to be accepted before the transferable's data is read.
            e.acceptDrop(DnDConstants.ACTION_COPY)
            // A failed read or non-string data gives null, which is still passed to dispatchText;
            // its result is what dropComplete reports.
            val text = try {
                e.transferable.getTransferData(DataFlavor.stringFlavor) as? String
            } catch (t: Throwable) {
                DndDebugLog.log("awt drop read threw $t")
                null
            }
            val delivered = TextSessionRegistry.dispatchText(text)
            DndDebugLog.log("awt DROP text=${DndDebugLog.preview(text)} handled=$delivered")
            e.dropComplete(delivered)
            // Let the original target finish as if the drag had left it.
            try {
                target.dragExit(DropTargetEvent(e.dropTargetContext))
            } catch (ignored: Throwable) {
            }
            TextSessionRegistry.endAll()
            NowPlaying.clear()
        }

        fun updateDragCursor(e: DropTargetDragEvent) {
            val active = TextSessionRegistry.isActive()
            DndDebugLog.logOver(active)
            e.acceptDrag(DnDConstants.ACTION_COPY)
        }
    }
    awtTarget.dropTarget = DropTarget(
        awtTarget,
        DnDConstants.ACTION_COPY_OR_MOVE,
        listener,
        true,
    )
    return true
}

/**
 * Depth-first: a component's own target wins over its children's, and earlier children win over
 * later ones.
 */
private fun findDropTarget(component: Component): DropTarget? {
    component.dropTarget?.let { return it }
    if (component is Container) {
        for (child in component.components) {
            val target = findDropTarget(child)
            if (target != null) return target
        }
    }
    return null
}
