/*
 * Immutable viewport given by a center and a width and height. Moving or zooming returns a new
 * instance, and minx and miny are its lower bounds.
 */
package it.dortalin.calcolatrice

class Inquadratura(val centrox: Double, val centroy: Double, val ampiezzax: Double, val ampiezzay: Double) {
	val minx: Double get() = centrox - ampiezzax / 2
	val miny: Double get() = centroy - ampiezzay / 2
	
	fun spostafnz(dx: Double, dy: Double): Inquadratura = Inquadratura(centrox + dx, centroy + dy, ampiezzax, ampiezzay)
	
	// limiti validi su zoom estremi
	fun ingrandiscifnz(fattore: Double): Inquadratura {
		if (fattore <= 0.0 || fattore.isNaN() || fattore.isInfinite()) return this
		// A factor of 2 halves the spans, for example from 10 to 5, within fixed limits.
		return Inquadratura(centrox, centroy,
			(ampiezzax / fattore).coerceIn(1e-9, 1e15),
			(ampiezzay / fattore).coerceIn(1e-9, 1e15))
	}
}
