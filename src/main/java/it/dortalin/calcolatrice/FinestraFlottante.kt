/*
 * Draws a floating window in Compose that can run in two modes, chosen by ridottoflag: a round
 * draggable badge, or a full window with a title bar, an optional opacity slider, the app body and
 * a resize grip. Every drag area uses the trascinabilefnz modifier, which turns gestures into
 * per-event x/y deltas for the caller's onSposta or onRidimensiona and signals onFineSposta when
 * the drag ends or is cancelled. Position, size, opacity and mode live with the caller, which
 * passes them back in as parameters; only the slider's visibility is kept here.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Finestra flottante: trascinabile cambiando posizione, ridimensionabile dal bordo inferiore destro,
 * con trasparenza regolabile e barra del titolo (trasparenza, app, riduci, chiudi).
 * In modalità ridotta mostra solo l'icona da cui si riapre.
 */
@Composable
fun FinestraFlottante(
    stato: StatoCalcolatrice,
    trasparenza: Float,
    ridottoflag: Boolean,
    onSposta: (Float, Float) -> Unit,
    onFineSposta: () -> Unit,
    onRidimensiona: (Float, Float) -> Unit,
    onTrasparenza: (Float) -> Unit,
    onRiduci: () -> Unit,
    onApri: () -> Unit,
    onChiudi: () -> Unit,
    onFoto: () -> Unit,
) {
    val colori = MaterialTheme.colorScheme
    // Declared before the mode branch, so it is the same remembered state in both modes and
    // survives switching between badge and window.
    var mostraSlider by remember { mutableStateOf(false) }
    // Tapping the badge calls onRiduci, the same callback as the minimise icon, not onApri. Both
    // the tap and the drag detector sit on this one box.
    if (ridottoflag) {
        // Icona sferica sospesa: trascinabile e apribile al tocco
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(colori.primary)
                .pointerInput(Unit) { detectTapGestures(onTap = { onRiduci() }) }
                .trascinabilefnz(onSposta, onFineSposta),
            contentAlignment = Alignment.Center,
        ) {
            Text("123", color = colori.onPrimary, fontWeight = FontWeight.Bold)
        }
        // Early return, so none of the full window is composed while in badge mode.
        return
    }
    Box(
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Barra titolo: trascinabile, con trasparenza e [app][riduci][chiudi]
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(colori.primaryContainer)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this box all the width the fixed-size buttons leave free, so
                // the whole title area acts as the drag handle.
                Box(
                    modifier = Modifier.weight(1f).height(36.dp)
                        .trascinabilefnz(onSposta, onFineSposta),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = epuranomeappfnz("AbacoFlottante"),
                        modifier = Modifier.padding(start = 6.dp),
                        color = colori.onPrimaryContainer,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only flips local state, which shows or hides the slider row below the bar.
                VoceBarra("Trasp.") { mostraSlider = !mostraSlider }
                VoceBarra("App", onApri)
                IconaBarra(chiudiflag = false, onClick = onRiduci)
                IconaBarra(chiudiflag = true, onClick = onChiudi)
            }
            // Slider trasparenza (mostrabile a richiesta)
            if (mostraSlider) {
                // The range stops at 0.2, so the content never becomes fully invisible. The value
                // is applied as alpha to the content box only, before its background, so the
                // surface fades too while the title bar stays opaque.
                Slider(
                    value = trasparenza,
                    onValueChange = onTrasparenza,
                    valueRange = 0.2f..1f,
                    modifier = Modifier.fillMaxWidth()
                        .background(colori.primaryContainer)
                        .padding(horizontal = 12.dp)
                )
            }
            // Contenuto app con trasparenza regolabile
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .alpha(trasparenza).background(colori.surface),
                contentAlignment = Alignment.TopStart
            ) {
                CorpoApp(stato, Modifier.fillMaxSize(), onFoto)
            }
        }
        // Maniglia ridimensionamento (angolo inferiore destro)
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).size(32.dp)
                .trascinabilefnz(onRidimensiona, onFineSposta),
            contentAlignment = Alignment.TopStart
        ) {
            // The colour is read outside the Canvas, because the draw block is not a composable
            // context and cannot read MaterialTheme.
            val colore = colori.onSurfaceVariant
            // The 8dp padding inside the 32dp box leaves a 16dp drawing area. One line runs from
            // its top-right to its bottom-left corner, the second from the middle of the right
            // edge to the middle of the bottom edge, giving a grip mark.
            Canvas(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                drawLine(colore, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = 3f)
                drawLine(colore, Offset(size.width, size.height * 0.5f), Offset(size.width * 0.5f, size.height), strokeWidth = 3f)
            }
        }
    }
}

/** Aggiunge trascinamento libero (tramite delta) ad un modificatore. */
private fun Modifier.trascinabilefnz(
    onSposta: (Float, Float) -> Unit,
    onFine: () -> Unit,
): Modifier = this.pointerInput(Unit) {
    // Each onDrag event reports the movement since the previous event, not the total from where
    // the drag started. The caller must add these deltas up. Consuming the change keeps enclosing
    // gesture handlers from also reacting to the drag.
    detectDragGestures(
        onDragEnd = { onFine() },
        onDragCancel = { onFine() },
        onDrag = { cambiamento, offset ->
            cambiamento.consume()
            onSposta(offset.x, offset.y)
        },
    )
}

/** Voce testuale della barra del titolo. */
@Composable
private fun VoceBarra(testo: String, onClick: () -> Unit) {
    // The clickable area covers the text plus its padding, giving a 10dp vertical touch margin
    // around a 12sp label.
    Text(
        text = testo,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 12.sp,
    )
}

/** Icona della barra: croce di chiusura oppure trattino di riduzione. */
@Composable
private fun IconaBarra(chiudiflag: Boolean, onClick: () -> Unit) {
    val colore = MaterialTheme.colorScheme.onPrimaryContainer
    Box(
        modifier = Modifier.size(width = 30.dp, height = 36.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // An 11dp mark centred in a 30×36dp touch box. The close variant draws both diagonals as
        // an X; the other draws one horizontal line at half height as a dash.
        Canvas(modifier = Modifier.size(11.dp)) {
            if (chiudiflag) {
                drawLine(colore, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = 2.5f)
                drawLine(colore, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = 2.5f)
            } else {
                drawLine(colore, Offset(0f, size.height * 0.5f), Offset(size.width, size.height * 0.5f), strokeWidth = 2.5f)
            }
        }
    }
}
