/*
 * Draws a gear icon in one color on a Compose canvas. The gear is a ring, made of the body disc
 * minus a central hole, merged with eight rectangular teeth that point outward. Every radius is a
 * fraction of the canvas's smaller side, so the gear fits any aspect ratio.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun IconaIngranaggio(colore: Color, modifier: Modifier = Modifier, dimensione: Dp = 22.dp) {
	Canvas(modifier = modifier.size(dimensione)) {
		val w = size.width
		val h = size.height
		val centro = Offset(w / 2f, h / 2f)
		// From here on, min is this local value rather than kotlin.math.min. For example, a 100x60
		// px canvas gives min 60, a body radius of 22.8, an outer radius of 30 and a hole radius
		// of 14.4.
		val min = min(w, h)
		val raggioCorpo = min * 0.38f
		val raggioEsterno = min * 0.50f
		
		// anello = circonferenza esterna del corpo meno circonferenza interna al centro
		val anello = Path().apply {
			op(Path().apply { addOval(Rect(centro, raggioCorpo)) },
				Path().apply { addOval(Rect(centro, min * 0.24f)) }, PathOperation.Difference)
		}
		// denti radiali uniti alla circonferenza esterna del corpo
		val denti = Path().apply {
			// Teeth sit at 45° steps starting along +x. Canvas y grows downward, so the angles
			// advance clockwise on screen.
			for (i in 0 until 8) {
				val a = Math.toRadians(45.0 * i)
				val c = cos(a).toFloat()
				val s = sin(a).toFloat()
				val mezzoDente = min * 0.09f
				// (-s, c) is perpendicular to the tooth direction. p1 and p2 sit on either side of
				// the body radius and p3 and p4 at the outer radius, so each tooth is 0.18·min
				// wide.
				val p1 = Offset(centro.x + c * raggioCorpo - s * mezzoDente, centro.y + s * raggioCorpo + c * mezzoDente)
				val p2 = Offset(centro.x + c * raggioCorpo + s * mezzoDente, centro.y + s * raggioCorpo - c * mezzoDente)
				val p3 = Offset(centro.x + c * raggioEsterno - s * mezzoDente, centro.y + s * raggioEsterno + c * mezzoDente)
				val p4 = Offset(centro.x + c * raggioEsterno + s * mezzoDente, centro.y + s * raggioEsterno - c * mezzoDente)
				// Visiting the corners in the order p1, p3, p4, p2 traces the rectangle's outline
				// without self-crossing.
				moveTo(p1.x, p1.y); lineTo(p3.x, p3.y); lineTo(p4.x, p4.y); lineTo(p2.x, p2.y); close()
			}
		}
		// Merging into a single path fills overlapping areas only once, so a translucent color
		// does not darken where the teeth meet the ring.
		drawPath(Path().apply { op(anello, denti, PathOperation.Union) }, colore)
	}
}
