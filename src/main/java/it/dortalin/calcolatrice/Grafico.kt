/*
 * Draws an interactive Compose plot of a nullable function of x, with a grid, axes, an optional
 * dashed horizontal line, dashed markers at given x values and a tapped reading. The view window
 * starts from adattafnz, which samples the function to size the window. It is kept in state
 * together with the tapped x. Pan and pinch gestures and the buttons replace that window. Each
 * recomposition redraws the canvas from it, using passofnz for grid spacing and etichettafnz for
 * every number shown.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max

/**
 * Grafico di y = funzione(x) con griglia, assi, segni sulle x indicate,
 * lettura di un punto al tocco e zoom con i gesti o con i tasti.
 * L'inquadratura si ricalcola quando cambia la chiave.
 */
@Composable
fun Grafico(
    funzione: (Double) -> Double?,
    segnix: List<Double>,
    lineay: Double?,
    nomex: String,
    nomey: String,
    chiave: String,
    modifier: Modifier = Modifier,
) {
    val colori = MaterialTheme.colorScheme
    val misuratore = rememberTextMeasurer()
    // Keyed on chiave, so a new key discards any pan, zoom or reading and recomputes the fit;
    // otherwise the window survives recompositions.
    var inquadratura by remember(chiave) { mutableStateOf(adattafnz(funzione, segnix, lineay)) }
    var letturax by remember(chiave) { mutableStateOf<Double?>(null) }
    val minx = inquadratura.minx
    val miny = inquadratura.miny
    val ampiezzax = inquadratura.ampiezzax
    val ampiezzay = inquadratura.ampiezzay
    // Local copy so the null checks below can smart-cast; the delegated state property itself
    // cannot be smart-cast.
    val xLetta = letturax
    val valoreY = xLetta?.let { funzione(it) }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .pointerInput(chiave) {
                    // The gesture blocks are keyed only on chiave and are not restarted when the
                    // window changes, so they read inquadratura at event time to get the current
                    // window.
                    detectTapGestures { offset ->
                        val q = inquadratura
                        if (size.width > 0) {
                            // Pixel to data x, e.g. width 1000 px, minx -10, ampiezzax 20, tap at
                            // 250 px gives -10 + 0.25 * 20 = -5.
                            letturax = q.minx + offset.x.toDouble() / size.width * q.ampiezzax
                        }
                    }
                }
                .pointerInput(chiave) {
                    // una dita sposta, due dita o il pizzico ingrandiscono o rimpiccioliscono
                    detectTransformGestures { _, pan, zoom, _ ->
                        val q = inquadratura
                        // Guards against division by a zero-sized canvas before the layout has a
                        // size.
                        if (size.width > 0 && size.height > 0) {
                            // Pan is converted to data units; x is negated so dragging right moves
                            // the window left, while y is not negated because screen y grows
                            // downward.
                            val dx = (-pan.x).toDouble() / size.width * q.ampiezzax
                            val dy = pan.y.toDouble() / size.height * q.ampiezzay
                            inquadratura = q.spostafnz(dx, dy).ingrandiscifnz(zoom.toDouble())
                        }
                    }
                },
        ) {
            // Linear data-to-pixel maps; ySchermo flips the axis so larger y values appear higher.
            fun xSchermo(x: Double): Float = ((x - minx) / ampiezzax * size.width).toFloat()
            fun ySchermo(y: Double): Float = (size.height - (y - miny) / ampiezzay * size.height).toFloat()

            // griglia e assi
            val passox = passofnz(ampiezzax)
            val passoy = passofnz(ampiezzay)
            // Starts at the multiple of the step at or below minx, so grid lines sit on round
            // values and the first may lie just off the left edge.
            var gx = floor(minx / passox) * passox
            while (gx <= minx + ampiezzax) {
                drawLine(colori.outlineVariant, Offset(xSchermo(gx), 0f), Offset(xSchermo(gx), size.height), 1f)
                gx += passox
            }
            var gy = floor(miny / passoy) * passoy
            while (gy <= miny + ampiezzay) {
                drawLine(colori.outlineVariant, Offset(0f, ySchermo(gy)), Offset(size.width, ySchermo(gy)), 1f)
                gy += passoy
            }
            // Axes are drawn only when zero lies strictly inside the window, so a zero exactly on
            // the border is left out.
            if (0.0 > minx && 0.0 < minx + ampiezzax) {
                drawLine(colori.onSurfaceVariant, Offset(xSchermo(0.0), 0f), Offset(xSchermo(0.0), size.height), 2f)
            }
            if (0.0 > miny && 0.0 < miny + ampiezzay) {
                drawLine(colori.onSurfaceVariant, Offset(0f, ySchermo(0.0)), Offset(size.width, ySchermo(0.0)), 2f)
            }
            // retta orizzontale di confronto
            if (lineay != null) {
                drawLine(
                    color = colori.tertiary,
                    start = Offset(0f, ySchermo(lineay)),
                    end = Offset(size.width, ySchermo(lineay)),
                    strokeWidth = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)),
                )
            }
            // la curva, spezzata ai salti verticali (1/x, tan) per non disegnare asintoti
            val spezzato = Path()
            // avviato says whether the path has an open segment, and yFinale holds its last pixel
            // y, used to detect jumps.
            var avviato = false
            var yFinale = Float.NaN
            var passoPx = 0f
            // Samples the function every 2 px across the width, converting each pixel column back
            // to a data x.
            while (passoPx <= size.width) {
                val xdato = minx + passoPx / size.width * ampiezzax
                val ydato = funzione(xdato)
                val yUtile = if (ydato == null || ydato.isNaN() || ydato.isInfinite()) null else ySchermo(ydato)
                // Undefined, infinite or far off-screen points (above -4 heights or below 5
                // heights) end the current segment instead of being clamped.
                if (yUtile == null || yUtile < -size.height * 4 || yUtile > size.height * 5) {
                    avviato = false
                } else {
                    // A jump of more than 1.5 canvas heights between neighbouring samples starts a
                    // new segment, so poles are not joined by a vertical stroke.
                    if (avviato && abs(yUtile - yFinale) > size.height * 1.5f) avviato = false
                    if (avviato) spezzato.lineTo(passoPx, yUtile) else spezzato.moveTo(passoPx, yUtile)
                    avviato = true
                    yFinale = yUtile
                }
                passoPx += 2f
            }
            drawPath(spezzato, colori.primary, style = Stroke(width = 3f))
            // segni verticali sulle x indicate
            val yBase = lineay ?: 0.0
            for (px in segnix) {
                val xs = xSchermo(px)
                // Written as a negated range test so that a NaN position, for which every
                // comparison is false, is also skipped; markers up to 2 px outside still draw.
                if (!(xs >= -2f && xs <= size.width + 2f)) continue
                drawLine(
                    color = colori.error,
                    start = Offset(xs, 0f),
                    end = Offset(xs, size.height),
                    strokeWidth = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 8f)),
                )
                drawCircle(colori.error, radius = 7f, center = Offset(xs, ySchermo(yBase)))
            }
            // punto letto con il dito
            if (xLetta != null && valoreY != null && !valoreY.isNaN() && !valoreY.isInfinite()) {
                drawCircle(colori.secondary, radius = 8f, center = Offset(xSchermo(xLetta), ySchermo(valoreY)))
            }
            // etichette dei nomi degli assi e del range
            val stileEtichetta = TextStyle(color = colori.onSurfaceVariant, fontSize = 10.sp)
            drawText(misuratore, nomey, Offset(4f, 2f), stileEtichetta)
            drawText(misuratore, nomex, Offset(size.width - 48f, size.height - 20f), stileEtichetta)
            drawText(
                textMeasurer = misuratore,
                text = etichettafnz(minx) + " .. " + etichettafnz(minx + ampiezzax),
                topLeft = Offset(4f, size.height - 20f),
                style = stileEtichetta,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Refits from the current arguments and clears the reading, undoing any pan and zoom.
            OutlinedButton(onClick = {
                inquadratura = adattafnz(funzione, segnix, lineay)
                letturax = null
            }) { Text("Reset vista") }
            // Passes the same kind of factor as the pinch gesture, with 2.0 for "+" and 0.5 for
            // "-".
            OutlinedButton(onClick = { inquadratura = inquadratura.ingrandiscifnz(2.0) }) { Text("+") }
            OutlinedButton(onClick = { inquadratura = inquadratura.ingrandiscifnz(0.5) }) { Text("-") }
        }
        Text(
            text = when {
                xLetta == null ->
                    "Tocca il grafico per leggere un punto; due dita per ingrandire e spostare."
                // Null, NaN and infinite values share one message, matching the checks used for
                // the dot on the canvas.
                valoreY == null || valoreY.isNaN() || valoreY.isInfinite() ->
                    "$nomex = ${etichettafnz(xLetta)}   $nomey non definito"
                else ->
                    "$nomex = ${etichettafnz(xLetta)}   $nomey = ${etichettafnz(valoreY)}"
            },
            color = colori.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

/**
 * Inquadratura iniziale: x centrata fra il segno minimo e il massimo
 * (larghezza 20 se non ce ne sono), y tarata fra il 5° e il 95° percentile
 * dei valori della funzione su tutta la finestra.
 */
private fun adattafnz(
    funzione: (Double) -> Double?,
    segnix: List<Double>,
    lineay: Double?,
): Inquadratura {
    val centrox: Double
    val ampiezza: Double
    // With markers, the window spans 2.5 times their spread, e.g. [1, 5] gives centre 3 and width
    // 10. A single marker at 8 has zero spread and gets max(20, 16) = 20.
    if (segnix.isNotEmpty()) {
        val xmin0 = segnix.min()
        val xmax0 = segnix.max()
        centrox = (xmin0 + xmax0) / 2.0
        val span = xmax0 - xmin0
        ampiezza = if (span > 1e-9) span * 2.5 else max(20.0, abs(centrox) * 2.0)
    } else {
        centrox = 0.0
        ampiezza = 20.0
    }
    val valori = ArrayList<Double>()
    // Takes 241 evenly spaced samples from the left edge to the right edge inclusive, keeping only
    // finite values.
    for (numero in 0..240) {
        val y = funzione(centrox - ampiezza / 2.0 + numero * ampiezza / 240.0)
        if (y != null && !y.isNaN() && !y.isInfinite()) valori.add(y)
    }
    // Including the comparison line in the values lets it take part in the y fit.
    if (lineay != null && !lineay.isNaN() && !lineay.isInfinite()) valori.add(lineay)
    // With no finite value at all, y is centred on 0 with a height of 20.
    if (valori.isEmpty()) return Inquadratura(centrox, 0.0, ampiezza, 20.0)
    val ordinati = valori.sorted()
    // Percentile indices come from integer division; with 241 values they are 12 and 228, so
    // isolated spikes such as poles do not stretch the y range.
    val p5 = ordinati[ordinati.size * 5 / 100]
    val p95 = ordinati[ordinati.size * 95 / 100]
    val ycentro = (p5 + p95) / 2.0
    val spanY = p95 - p5
    // Adds 40% over the 5–95 span; a flat function falls back to max(20, 2·|centre|).
    val ampiezzaY = if (spanY > 1e-9) spanY * 1.4 else max(20.0, abs(ycentro) * 2.0)
    return Inquadratura(centrox, ycentro, ampiezza, ampiezzaY)
}

/** Passo "tondo" dei segni sugli assi, approssimato a 1, 2 o 5. */
private fun passofnz(ampiezza: Double): Double {
    // Non-positive or non-finite widths fall back to 1.0, which keeps the grid loops from being
    // driven by a bad step.
    if (ampiezza <= 0.0 || ampiezza.isNaN() || ampiezza.isInfinite()) return 1.0
    val grezzo = ampiezza / 6.0
    val ordine = Math.pow(10.0, floor(log10(grezzo)))
    val resto = grezzo / ordine
    // Aims at about six divisions, e.g. width 20 gives 3.33, order 1, remainder 3.33 < 3.5, so the
    // step is 2; width 0.9 gives 0.15, order 0.1, remainder 1.5, so the step is 0.2.
    return ordine * (if (resto < 1.5) 1.0 else if (resto < 3.5) 2.0 else 5.0)
}

/**
 * All numbers shown, on the canvas and in the reading text, go through these two FormatoNumero
 * calls, so they share one format.
 */
private fun etichettafnz(valore: Double): String =
    FormatoNumero.mostrafnz(FormatoNumero.internofnz(valore, 6))
