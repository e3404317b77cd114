/*
 * Renders a square-ish mix cover: a diagonal two-color gradient from a palette built from the
 * comment text, a translucent white symbol chosen from the same text, a tilted gradient seal with
 * a white stroked curve, an optional title and caller content. MixCover measures its width once,
 * and every other size is a fraction of it, so the cover scales as a whole. The symbol is either a
 * material icon or, for the two horizon styles, a canvas drawing built from line and point tables
 * in LineLayouts; the seal's curve comes from LayoutPoints. Children of the cover are painted in
 * order, so later ones sit on top.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTimeFilled
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.ModeNight
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.CommentText
import app.renlevo.android.model.LayoutPoints
import app.renlevo.android.model.LineLayouts
import app.renlevo.android.model.MixStyle
import app.renlevo.android.model.PaletteGenerator

/**
 * Only maxWidth is read, so height follows the incoming modifier. With w = 200 the default corner
 * radius is about 44.7 dp and the symbol is 104 dp. The title gets 16 dp padding, at most 124 dp
 * of width, and 20 sp text on 23 sp lines.
 */
@Composable
fun MixCover(
    comment: CommentText,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape? = null,
    title: String? = null,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // Both this palette and the MixStyle below are derived from the comment text alone; no other
    // parameter affects colors or symbol.
    val palette = PaletteGenerator.buildPalette(comment.text)

    BoxWithConstraints(
        modifier = modifier
    ) {
        // maxWidth.value is the width in dp as a plain float, and it serves as the scale for every
        // size in the cover.
        val w = maxWidth.value
        val resolvedShape = shape ?: RoundedCornerShape((w * 0.2237f).dp)
        // A border is only drawn around the default shape.
        val clipped = Modifier
            .fillMaxSize()
            .clip(resolvedShape)
            .then(if (shape == null) Modifier.border(1.dp, Color.White.copy(alpha = 0.12f), resolvedShape) else Modifier)

        // ORing 0xFF000000 into each palette value sets the alpha byte to full, so the gradient is
        // opaque. Offset.Zero to Offset.Infinite runs it from the top-left to the bottom-right
        // corner of the box.
        Box(
            modifier = clipped.background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFF000000L or palette.top.toLong()), Color(0xFF000000L or palette.bottom.toLong())),
                    start = Offset.Zero,
                    end = Offset.Infinite
                )
            ),
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn first, so the seal, title and content paint over it.
            MixSymbol(
                style = MixStyle.fromKeyword(comment.text),
                size = (w * 0.52f).dp,
                modifier = Modifier.align(Alignment.Center)
            )
            // The seal is given the full cover width and positions itself with its own offset; any
            // part past the edge is cut off by the clip on this box.
            MixSeal(this, size = w.dp)
            // On covers narrower than 120 dp the title is dropped entirely rather than shrunk, so
            // w = 100 shows no title.
            title?.takeIf {
                w >= 120f
            }?.let { text ->
                Text(
                    text = text,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding((w * 0.08f).dp)
                        .widthIn(max = (w * 0.62f).dp),
                    color = Color(0xFF000000L or palette.textColor.toLong()),
                    fontSize = (w * 0.1f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (w * 0.1f * 1.15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Caller content runs last inside the box, so it can use the BoxScope receiver for
            // alignment and is drawn above the symbol, seal and title.
            content()
        }
    }
}

/**
 * Both branches use the same half-transparent white and the same square size, so canvas-drawn and
 * icon symbols match in weight and placement.
 */
@Composable
private fun MixSymbol(
    style: MixStyle,
    size: Dp,
    modifier: Modifier = Modifier
) {
    val tint = Color.White.copy(alpha = 0.50f)

    when (style) {
        MixStyle.SUNRISE, MixStyle.SUNSET -> {
            Canvas(modifier = modifier.size(size)) {
                drawSunArc(this, style == MixStyle.SUNRISE, tint)
            }
        }

        else -> {
            Icon(
                imageVector = symbolIcon(style),
                contentDescription = null,
                modifier = modifier.size(size),
                tint = tint
            )
        }
    }
}

/**
 * SUNRISE and SUNSET are taken by the canvas branch in MixSymbol and never reach this function
 * from there. They are listed because a when expression without else must cover every MixStyle
 * value.
 */
private fun symbolIcon(style: MixStyle): ImageVector = when (style) {
    MixStyle.SUN -> Icons.Filled.WbSunny
    MixStyle.SUNRISE -> Icons.Filled.WbSunny
    MixStyle.SUNSET -> Icons.Filled.WbSunny
    MixStyle.MOON -> Icons.Filled.ModeNight
    MixStyle.SPARKLES -> Icons.Filled.AutoAwesome
    MixStyle.COMPASS -> Icons.Filled.Explore
    MixStyle.HEART -> Icons.Filled.Favorite
    MixStyle.STAR -> Icons.Filled.Star
    MixStyle.REPEAT -> Icons.Filled.Repeat
    MixStyle.RADIO -> Icons.Filled.Podcasts
    MixStyle.SHUFFLE -> Icons.Filled.Shuffle
    MixStyle.CLOCK -> Icons.Filled.AccessTimeFilled
    MixStyle.GIFT -> Icons.Filled.CardGiftcard
    MixStyle.WAVEFORM -> Icons.Filled.GraphicEq
}

/**
 * Works in the canvas's shorter side s so the drawing stays square, and every coordinate is a
 * fraction of s.
 */
private fun drawSunArc(
    scope: DrawScope,
    isSunrise: Boolean,
    color: Color
) {
    val s = scope.size.minDimension
    val stroke = s * 0.075f
    val horizonRadius = s * 0.19f
    val center = Offset(s * 0.5f, s * 0.72f)

    // With startAngle 180 and sweep 180, the arc runs clockwise from the left point over the top
    // to the right. useCenter fills it into a half-disc resting on the horizon at y = 0.72s. For s
    // = 104 the radius is about 19.8 and the stroke 7.8.
    scope.drawArc(
        color = color,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = true,
        topLeft = Offset(center.x - horizonRadius, center.y - horizonRadius),
        size = Size(horizonRadius * 2f, horizonRadius * 2f)
    )

    // Rays are fixed fractions of s taken from LineLayouts. The bottom and middle lines are drawn
    // before the list, each with the same round-capped stroke.
    drawSunRay(scope, color, stroke, s, LineLayouts.bottomLine)
    drawSunRay(scope, color, stroke, s, LineLayouts.middleLine)
    LineLayouts.lines.forEach { drawSunRay(scope, color, stroke, s, it) }

    // A vertical stroke above the sun at the horizontal center, running from 6% to 40% of s.
    scope.drawLine(
        color = color,
        start = Offset(s * 0.5f, s * 0.06f),
        end = Offset(s * 0.5f, s * 0.40f),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )

    // The marker is an open three-point polyline whose points depend on isSunrise. The list must
    // hold at least three entries, since indices 0 to 2 are read.
    val path = Path()
    val points = LineLayouts.getMarkerPoints(isSunrise)
    path.moveTo(s * points[0].first, s * points[0].second)
    path.lineTo(s * points[1].first, s * points[1].second)
    path.lineTo(s * points[2].first, s * points[2].second)

    scope.drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = stroke,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Takes the parent's BoxScope so it can call align on the cover's box. size is the cover width; at
 * 200 dp the seal is 130 dp square with a 5 dp shadow.
 */
@Composable
private fun MixSeal(
    scope: BoxScope,
    size: Dp
) {
    val sealSize = size * 0.65f
    // The same offset is applied on both axes, so the seal shifts along the diagonal by
    // LayoutPoints.ratio of the cover width.
    val offset = size * LayoutPoints.ratio
    val corner = RoundedCornerShape(sealSize * 0.21484375f)

    scope.run {
        // Modifier order matters here. offset and size fix the layout box, and rotate comes before
        // shadow and background so both are drawn turned by 18 degrees, while layout bounds stay
        // unrotated.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(offset, offset)
                .size(sealSize)
                .rotate(18f)
                .shadow(
                    elevation = size * 0.025f,
                    shape = corner,
                    ambientColor = Color.Black.copy(alpha = 0.38f),
                    spotColor = Color.Black.copy(alpha = 0.38f)
                )
                .background(
                    Brush.linearGradient(
                        colors = listOf(Color(0xFFFA243C), Color(0xFFFB9C2A)),
                        start = Offset.Zero,
                        end = Offset.Infinite
                    ),
                    shape = corner
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The canvas fills the seal, so the curve scales with sealSize and turns with the box.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawCurve(this)
            }
        }
    }
}

/**
 * Strokes an open polyline through LayoutPoints.points, scaled from 1024 units to the canvas's
 * shorter side. first() throws on an empty list, so at least one point is required.
 */
private fun drawCurve(scope: DrawScope) {
    val size = scope.size.minDimension
    // Points are given in a 1024-unit design space.
    val points = LayoutPoints.points.map {
        Offset(x = it.first / 1024f * size, y = it.second / 1024f * size)
    }
    val path = Path()
    path.moveTo(points.first().x, points.first().y)
    points.drop(1).forEach { point ->
        path.lineTo(point.x, point.y)
    }
    // The stroke width also scales from the design space; a 512-pixel canvas gives a 35-pixel
    // line.
    scope.drawPath(
        path = path,
        color = Color.White,
        style = Stroke(
            width = 70f / 1024f * size,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Each endpoint is stored as a fraction of s; for example, a point of (0.5, 0.06) lands at (52,
 * 6.24) when s = 104.
 */
private fun drawSunRay(
    scope: DrawScope,
    color: Color,
    stroke: Float,
    s: Float,
    line: LineLayouts.Line
) {
    scope.drawLine(
        color = color,
        start = Offset(s * line.x1, s * line.y1),
        end = Offset(s * line.x2, s * line.y2),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )
}
