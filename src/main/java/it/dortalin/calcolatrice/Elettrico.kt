/*
 * Renders an electrical calculator with four text fields for voltage, current, resistance and
 * power, keeping their raw text and the order in which fields were edited as remembered Compose
 * state. On every recomposition the texts are parsed to doubles. The two most recently edited
 * fields that parse are passed to CalcoloElettrico.calcolafnz, and its four results are listed
 * with their units. Until two fields parse, a hint is shown instead.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// ============================================================================
// SchermataElettrica
// ----------------------------------------------------------------------------
// Scheda elettrica: 4 campi (tensione V, corrente A, resistenza Ohm,
// potenza W). Quando ne compili ALMENO DUE, gli altri si calcolano
// con CalcoloElettrico.calcolafnz.
// Algoritmo:
//   * Tieni l'ordine di scrittura nella lista `ordineguidato`.
//   * Le ultime 2 voci riempite dell'ordine diventano le "fornite".
// ============================================================================
@Composable
fun SchermataElettrica(modifier: Modifier = Modifier) {
    val nomi = listOf("Tensione (V)", "Corrente (A)", "Resistenza (ohm)", "Potenza (W)")
    val unitavalori = listOf("V", "A", "ohm", "W")
    // Indices 0 to 3 in testi, ordineguidato, nomi and unitavalori all refer to the same quantity
    // in the same order, so these lists must stay aligned.
    val testi = remember { mutableStateListOf("", "", "", "") }
    val ordineguidato = remember { mutableStateListOf<Int>() }
    val coloritema = MaterialTheme.colorScheme

    // Replacing the comma lets "1,5" parse as 1.5; an empty or partial entry such as "-" gives
    // null and counts as not filled.
    val valori = testi.map { it.replace(',', '.').toDoubleOrNull() }
    // Ultime 2 voci ordinate per scrittura, tra quelle effettivamente riempite
    val fornite = ordineguidato.filter { valori[it] != null }.takeLast(2)

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Compila due valori: gli altri si calcolano. Per mA o kW usa la scheda Tensione, Corrente, Potenza.",
            color = coloritema.onSurfaceVariant
        )
        for (i in 0 until 4) {
            // Each edit keeps only digits, separators, signs and exponent letters, then moves the
            // index to the end of ordineguidato. For example, editing V, A, W, then A again gives
            // [0, 2, 1], so fornite is [2, 1]. A field that is cleared still moves to the end but
            // is then filtered out as null.
            OutlinedTextField(
                value = testi[i],
                onValueChange = { nuovo ->
                    val pulito = nuovo.filter { c -> c.isDigit() || c in ",.-eE+" }
                    testi[i] = pulito
                    // Aggiunge in coda se nuova, sposta in coda se esistente
                    ordineguidato.remove(i)
                    ordineguidato.add(i)
                },
                modifier = Modifier.fillMaxWidth().gestiscitastierafnz(),
                label = { Text(nomi[i]) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }

        // Two parseable fields are required, so editing just one field never shows results.
        if (fornite.size < 2) {
            Text(
                text = "Servono almeno due valori.",
                color = coloritema.onSurfaceVariant
            )
        } else {
            // fornite is passed in edit order, and the returned list is read by the same 0 to 3
            // index, with null entries shown as "-".
            val risultati = CalcoloElettrico.calcolafnz(fornite, valori)
            val nomibrevi = listOf("Tensione", "Corrente", "Resistenza", "Potenza")
            for (i in 0 until 4) {
                val v = risultati[i]
                val testo = if (v == null) "-"
                            else FormatoNumero.mostrafnz(FormatoNumero.internofnz(v, 8)) + " " + unitavalori[i]
                Text(
                    text = "${nomibrevi[i]}: $testo",
                    color = coloritema.onSurface
                )
            }
        }
    }
}
