package app.renlevo.desktop.scenes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Registry of scroll anchors inside a scrollable column.
 *
 *  - [anchors] maps each anchor's string id to its `LayoutCoordinates`.
 *  - [rootCoordinates] is the `LayoutCoordinates` of the scrollable column itself;
 *    [anchorOffset] uses it to centre an anchor in the viewport.
 *
 * [requestAnchor] posts a [Request] that observers read from [pendingRequest];
 * [activeAnchor] holds an anchor id set by callers.
 */
class AnchorScrollRegistry {

	/**
	 * A scroll request for [anchor]. [serial] keeps repeated requests for the same
	 * anchor distinct; [onMissed] is the callback for when the anchor can't be reached.
	 */
	data class Request(val anchor: String, val serial: Int, val onMissed: () -> Unit)

	/** Most recent request posted through [requestAnchor]. */
	var pendingRequest by mutableStateOf<Request?>(null)
		/**
		 * Only requestAnchor writes this, so every posted request carries a fresh serial.
		 */
		private set

	/** Currently highlighted anchor, or null. */
	var activeAnchor by mutableStateOf<String?>(null)

	/** Anchor id → the anchor's layout coordinates. */
	val anchors = HashMap<String, LayoutCoordinates>()

	/** Coordinates of the scrollable column, used to translate anchor positions. */
	var rootCoordinates: LayoutCoordinates? = null

	/**
	 * Starts at zero, so the first request gets serial 1.
	 */
	private var requestCounter = 0

	fun requestAnchor(anchor: String, onMissed: () -> Unit) {
		// Bumped first so that repeated requests for one anchor are unequal; otherwise the
		// equality check in mutableStateOf would skip notifying observers.
		requestCounter += 1
		pendingRequest = Request(anchor, requestCounter, onMissed)
	}

	/** Whether [anchor] is registered and its coordinates are attached. */
	fun isAnchorAttached(anchor: String): Boolean = anchors[anchor]?.isAttached ?: false

	/** Scroll offset that centres the anchor vertically in the column, or `null` if the
	 *  anchor or the column is missing or not attached. */
	fun anchorOffset(anchor: String): Float? {
		val anchorCoords = anchors[anchor] ?: return null
		if (!anchorCoords.isAttached) return null
		val root = rootCoordinates ?: return null
		if (!root.isAttached) return null
		// The anchor's top edge expressed in the column's coordinate space.
		val anchorY = root.localPositionOf(anchorCoords, Offset.Zero).y
		val anchorHeight = anchorCoords.size.height
		val rootHeight = root.size.height
		// Example: anchorY 800, height 100, column 600 gives 800 + 50 − 300 = 550; an anchor near
		// the top gives a negative value.
		return anchorY + anchorHeight / 2f - rootHeight / 2f
	}
}
