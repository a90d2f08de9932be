/*
 * Lets the user check and edit an expression read by text recognition before it is computed. The
 * text is cleaned once by pulisciespressionefnz and shown in an editable field. Calcola passes the
 * field to calcolaespressionefnz: on success its text goes to allaccettazione, otherwise it is
 * shown as an error under the field. Riprova only calls alriprova.
 */
package it.dortalin.calcolatrice.fotocamera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Permette di correggere l'espressione letta prima di calcolarla.
@Composable
fun ConfermaEspressione(testoletto: String, allaccettazione: (String) -> Unit, alriprova: () -> Unit) {
    // remember has no key, so the text is cleaned only on first composition, and a new testoletto
    // does not replace what the user has typed.
    val espressione = remember { mutableStateOf(pulisciespressionefnz(testoletto)) }
    val errore = remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Espressione letta (modificabile):")
        // Every edit also clears the error, so an old message never stays under changed text.
        OutlinedTextField(
            value = espressione.value,
            onValueChange = { espressione.value = it; errore.value = "" },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            singleLine = true
        )
        if (errore.value.isNotEmpty()) Text(errore.value)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The same testo field holds either the result or the error message, and riuscito
            // chooses which path it takes.
            Button(onClick = {
                val calcolo = calcolaespressionefnz(espressione.value)
                if (calcolo.riuscito) allaccettazione(calcolo.testo) else errore.value = calcolo.testo
            }) { Text("Calcola") }
            OutlinedButton(onClick = alriprova) { Text("Riprova") }
        }
    }
}
