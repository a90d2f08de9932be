/*
 * Draws an 18 dp camera icon as one filled path in the current content color.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.unit.dp

// Piccola fotocamera nel colore del contenuto: corpo con mirino, obiettivo ritagliato al centro.
@Composable
fun iconaFotocamera() {
    val colore = LocalContentColor.current
    Canvas(modifier = Modifier.size(18.dp)) {
        val w = size.width
        val h = size.height
        val corpo = Path().apply {
            // All coordinates are fractions of the canvas size, so the icon scales with it. The
            // body runs from 25% to 90% of the height, and the viewfinder block (30%–70% of the
            // width, 10%–30% of the height) overlaps the body's top edge.
            addRoundRect(RoundRect(Rect(0f, h * 0.25f, w, h * 0.9f), CornerRadius(w * 0.12f)))
            addRect(Rect(w * 0.3f, h * 0.1f, w * 0.7f, h * 0.3f))
        }
        val obiettivo = Path().apply { addOval(Rect(Offset(w / 2f, h * 0.57f), w * 0.2f)) }
        // Difference cuts the lens circle (radius 20% of the width, centered at half width and 57%
        // height) out of the body, leaving a hole through which the background shows.
        drawPath(Path().apply { op(corpo, obiettivo, PathOperation.Difference) }, colore)
    }
}
