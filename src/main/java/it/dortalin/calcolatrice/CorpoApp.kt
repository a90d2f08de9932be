/*
 * Shows a row of three filter chips above a box that renders one of three screens, chosen by the
 * integer `stato.scheda`. Each chip both reads and writes that shared index, so a click changes
 * the state and recomposition swaps the screen. `gestiscitastierafnz` forwards a field's focus
 * changes to the callback in `LocalRichiediTastiera`. That callback must be provided by an
 * ancestor, otherwise the default no-op lambda runs.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

// CompositionLocal che espone una callback per chiedere di aprire/chiudere la tastiera dell'app
val LocalRichiediTastiera = staticCompositionLocalOf<(Boolean) -> Unit> { {} }

// Attiva la tastiera dell'app quando il campo su cui si applica riceve il focus,
// e la chiude quando lo perde
@Composable
fun Modifier.gestiscitastierafnz(): Modifier {
    val richiediTastiera = LocalRichiediTastiera.current
    // Keyed on the callback, so the same focus handler is kept across recompositions until a
    // different callback is provided.
    val gestore = remember(richiediTastiera) {
        { stato: FocusState -> richiediTastiera(stato.isFocused) }
    }
    // Gaining focus passes true and losing it passes false to the provided callback.
    return onFocusChanged(gestore)
}

// Contenuto principale a tutto schermo: schede in alto e schermata della scheda selezionata
@Composable
fun CorpoApp(
    stato: StatoCalcolatrice,
    modifier: Modifier = Modifier,
    onFotoAttivitafnz: (() -> Unit)? = null
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Horizontal scrolling lets the chips overflow a narrow screen instead of being squeezed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip is selected only when the index equals its own value, and clicking writes
            // that value.
            FilterChip(
                selected = stato.scheda == 0,
                onClick = { stato.scheda = 0 },
                label = { Text("Calcolatrice") }
            )
            FilterChip(
                selected = stato.scheda == 1,
                onClick = { stato.scheda = 1 },
                label = { Text("Conversioni") }
            )
            FilterChip(
                selected = stato.scheda == 2,
                onClick = { stato.scheda = 2 },
                label = { Text("Eq/Collezioni") }
            )
        }

        // `weight(1f)` gives the box all the height left after the chip row.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // Any index other than 0 or 1 falls to the equations screen. For example, 5 shows
            // `SchermataEquazioni` while no chip appears selected.
            when (stato.scheda) {
                // Only the calculator screen receives the photo callback, which may be null.
                0 -> PannelloCalcolatrice(
                    stato,
                    Modifier.fillMaxSize(),
                    onFotoAttivitafnz
                )
                1 -> SchermataConversioni(stato, Modifier.fillMaxSize())
                else -> SchermataEquazioni(stato, Modifier.fillMaxSize())
            }
        }
    }
}
