/*
 * Shows a yes/no style question in a modal overlay, with a row of text buttons below it; each
 * button runs its own action, and dismissing the overlay calls onChiudi. Each button's role picks
 * both its place in the row and its color from Colori.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Ordine dei ruoli dei bottoni: quello di dichiarazione di RuoloBottone.
fun ordineruolofnz(ruolo: RuoloBottone): Int = ruolo.ordinal

// Dialogo di conferma: la domanda e i bottoni, ordinati per ruolo e colorati secondo il ruolo.
@Composable
fun DialogoConferma(domanda: String, bottoni: List<BottoneConferma>, onChiudi: () -> Unit) {
    ModaleOverlay(onChiudi) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(domanda, color = MaterialTheme.colorScheme.onSurface)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
            ) {
                // Buttons are drawn in the order DialogoConfermaComparator gives, not the order of
                // the list passed in; the row is end-aligned, so the last button after sorting
                // sits at the right edge.
                for (bottone in bottoni.sortedWith(DialogoConfermaComparator())) {
                    // The when has no else branch, so adding a value to RuoloBottone stops
                    // compilation here until that role gets a color.
                    val colore = when (bottone.ruolo) {
                        RuoloBottone.ANNULLA -> Colori.testoEtichette
                        RuoloBottone.DISTRUTTIVO -> Colori.statoErrore
                        RuoloBottone.SECONDARIO -> Colori.accentoInfo
                        RuoloBottone.CONFERMA -> Colori.statoOk
                    }
                    TextButton(onClick = bottone.azione) { Text(bottone.testo, color = colore) }
                }
            }
        }
    }
}
