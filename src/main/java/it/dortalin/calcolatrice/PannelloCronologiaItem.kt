/*
 * Shows one history entry in a lazy list: it takes the entry at the given index from the held list
 * and draws its expression above an "= result" line, both right-aligned and formatted by
 * FormatoNumero. Tapping either line hands that part to the calculator state and then runs the
 * close callback.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Corpo di `items {}` in PannelloCronologia: una voce di cronologia come colonna
 * con espressione e risultato cliccabili (riuso).
 */
class PannelloCronologiaItem(
    private val items: List<VoceCronologia>,
    private val colori: ColorScheme,
    private val stato: StatoCalcolatrice,
    private val chiudi: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since the list lookup throws otherwise.
        val voce = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = FormatoNumero.mostrafnz(voce.espressione),
                modifier = Modifier.clickable(
                    onClick = remember(stato, voce, chiudi) {
                        // Keying remember on stato, voce and chiudi keeps one action object across
                        // recompositions, building a new one only when an input changes, such as a
                        // different entry at this index.
                        RiusaEspressioneAction(stato, voce, chiudi)
                    },
                ),
                color = colori.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Text(
                text = "= " + FormatoNumero.mostrafnz(voce.risultato),
                modifier = Modifier.clickable(
                    onClick = remember(stato, voce, chiudi) {
                        // Uses the same keys as the expression tap, so each line keeps its own
                        // cached action.
                        RiusaRisultatoAction(stato, voce, chiudi)
                    },
                ),
                color = colori.onSurface,
                fontSize = 18.sp,
            )
        }
    }
}
