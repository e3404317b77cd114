package app.renlevo.desktop.scenes

import androidx.compose.ui.text.TextLayoutResult

/**
 * The `onTextLayout` listener: forwards each produced [TextLayoutResult] to
 * [FirstLineMetrics.onLayout].
 */
internal class LayoutListenerAdapter(private val receiver: FirstLineMetrics) : (TextLayoutResult) -> Unit {
    fun forwardLayout(result: TextLayoutResult) {
        receiver.updateFromLayout(result)
    }

    /**
     * Implementing the function type lets this adapter be passed directly as an onTextLayout
     * listener.
     */
    override fun invoke(result: TextLayoutResult) {
        forwardLayout(result)
    }
}
