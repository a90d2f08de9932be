/*
 * Shows a converter between two units of one category and lets the user pass the converted result
 * onward. The typed text and the two chosen unit indices live in remembered state keyed on the
 * category name and contatore, so a change in either resets them. On every recomposition the text
 * is parsed and converted through CatalogoUnita.convertifnz, and the result is formatted with
 * FormatoNumero.internofnz; the result is null when the text does not parse. Changes to the chosen
 * units are saved with impostazioni.registraultimafnz and then reported through onRegistrato.
 * SelettoreUnita is the collapsible list used to pick each unit.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConvertitoreUnita(
    categoria: CategoriaUnita,
    impostazioni: Impostazioni,
    dainiziale: Int,
    ainiziale: Int,
    contatore: Int,
    onUsa: (String) -> Unit,
    onRegistrato: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val unita = categoria.unita
    // A new category or a changed contatore throws away the typed text and starts again from "1".
    var valore by remember(categoria.nome, contatore) { mutableStateOf("1") }
    var indiceDa by remember(categoria.nome, contatore) {
        // An initial index outside the unit list falls back to the first unit.
        mutableIntStateOf(if (dainiziale in unita.indices) dainiziale else 0)
    }
    var indiceA by remember(categoria.nome, contatore) {
        // The second unit is preferred so that source and target differ; a category with a single
        // unit uses index 0 for both.
        mutableIntStateOf(
            if (ainiziale in unita.indices) ainiziale
            else if (unita.size > 1) 1 else 0
        )
    }
    // A comma counts as the decimal point, so "2,5" becomes 2.5, while text such as "-" or "1e"
    // gives null.
    val numero = valore.replace(',', '.').toDoubleOrNull()
    // A null result shows the error text and disables the "Usa nei conti" button.
    val risultato = numero?.let {
        FormatoNumero.internofnz(
            CatalogoUnita.convertifnz(it, unita[indiceDa], unita[indiceA]),
            10
        )
    }

    Column(
        modifier.verticalScroll(rememberScrollState()).padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            value = valore,
            onValueChange = { testo -> valore = testo.filter { it.isDigit() || it in ",.-eE+" } },
            label = { Text("Valore") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth().gestiscitastierafnz()
        )
        SelettoreUnita("Da", unita, indiceDa) {
            indiceDa = it
            // The save runs after the assignment, so the new source index is stored together with
            // the current target.
            impostazioni.registraultimafnz(categoria.nome, indiceDa, indiceA)
            onRegistrato()
        }
        SelettoreUnita("A", unita, indiceA) {
            indiceA = it
            impostazioni.registraultimafnz(categoria.nome, indiceDa, indiceA)
            onRegistrato()
        }
        Text(
            risultato?.let { "${FormatoNumero.mostrafnz(it)} ${unita[indiceA].sigla}" }
                ?: "Valore non valido",
            color = if (risultato != null) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.error,
            fontSize = 24.sp,
            modifier = Modifier.fillMaxWidth()
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Swapping changes only local state; the pair is saved at the next selection or when
            // the result is used.
            OutlinedButton(onClick = {
                val vecchia = indiceDa
                indiceDa = indiceA
                indiceA = vecchia
            }) { Text("Inverti") }
            Button(
                onClick = {
                    if (risultato != null) {
                        // The unit pair is saved before the result is handed to onUsa.
                        impostazioni.registraultimafnz(categoria.nome, indiceDa, indiceA)
                        onRegistrato()
                        onUsa(risultato)
                    }
                },
                enabled = risultato != null
            ) { Text("Usa nei conti") }
        }
    }
}

@Composable
private fun SelettoreUnita(
    etichetta: String,
    unita: List<UnitaMisura>,
    selezionato: Int,
    onSeleziona: (Int) -> Unit
) {
    // Each selector keeps its own open or closed state.
    var aperto by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { aperto = !aperto }, modifier = Modifier.fillMaxWidth()) {
            // Indexing with selezionato requires a non-empty list and a valid index.
            Text(
                "$etichetta: ${unita[selezionato].sigla} - ${unita[selezionato].nome}",
                maxLines = 1
            )
        }
        if (aperto) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                unita.forEachIndexed { indice, u ->
                    Text(
                        "${u.sigla} - ${u.nome}",
                        color = if (indice == selezionato) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Picking an entry reports its index and then closes the list.
                                onSeleziona(indice)
                                aperto = false
                            }
                            .padding(10.dp)
                    )
                }
            }
        }
    }
}
