package app.renlevo.desktop.tui

import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.graphics.TextGraphics

/** Creates a subCanvas covering a [rect] of the parent [graphics] area. */
fun createSubGraphics(graphics: TextGraphics, rect: Rect, theme: Theme): Canvas {
    // The position is the rect's top-left relative to the parent graphics' origin, and the size is
    // the rect's width by height.
    val g = graphics.newTextGraphics(
        TerminalPosition(rect.x, rect.y),
        TerminalSize(rect.width, rect.height)
    )
    // The size comes from rect rather than from g.
    return Canvas(g, rect.width, rect.height, theme)
}
