/*
 * Renders the formula archive screen, calling the archive from click handlers and re-reading its
 * list only when a counter changes. Every handler that alters the archive first calls it, then
 * bumps that counter, so the list and the index-based selections stay in step. One selected
 * position is shared by the editor, the use view and the row actions. A second position, set
 * separately, drives the delete confirmation dialog.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Schermata dell'archivio delle formule con equazione: elenco, creazione,
 * modifica, duplicazione, eliminazione, esportazione/importazione testuale e
 * ripristino degli esempi.
 *
 * È modale: mostra l'elenco (modo 0), l'[EditorFormula] (modo 1) oppure l'[UsoFormula]
 * (modo 2). Il contatore di aggiornamento fa ricaricare l'elenco dopo ogni modifica.
 */
@Composable
fun SchermataEquazioni(
    stato: StatoCalcolatrice,
    modifier: Modifier = Modifier
) {
    val contesto = LocalContext.current
    // The archive is built once for this composition and reused on every recomposition. Every list
    // read and every change goes through this one instance.
    val formule = remember { ArchivioFormule(contesto) }
    val colori = MaterialTheme.colorScheme
    var aggiornamento by remember { mutableIntStateOf(0) }
    var modo by remember { mutableIntStateOf(0) }
    // A value of -1 means no formula is selected. `getOrNull` then yields null, so the editor
    // opens with no formula to prefill.
    var selezionata by remember { mutableIntStateOf(-1) }
    // The dialog below appears only while this indexes an existing entry. Both -1 and an
    // out-of-range position show nothing.
    var daCancellare by remember { mutableIntStateOf(-1) }
    var scambioAperto by remember { mutableStateOf(false) }
    var testoImport by remember { mutableStateOf("") }
    var messaggio by remember { mutableStateOf("") }
    // `elencofnz` runs again only when `aggiornamento` changes. Any archive call that alters
    // content must therefore be followed by `aggiornamento++`, or the rows shown stay stale.
    val elenco = remember(aggiornamento) { formule.elencofnz() }
    // This is null when `selezionata` is -1 or past the end of the list. For example, an index of
    // 3 on a two-item list gives null.
    val formulaSelezionata = elenco.getOrNull(selezionata)

    // The editor replaces the whole screen. The `return` skips the list and the delete dialog
    // below.
    if (modo == 1) {
        EditorFormula(
            formula = formulaSelezionata,
            onSalva = { nuova ->
                formule.salvafnz(selezionata, nuova)
                aggiornamento++
                messaggio = "Formula salvata."
                modo = 0
            },
            onAnnulla = { modo = 0 },
            modifier = modifier
        )
        // The save handler stores the formula, bumps the counter and sets `modo = 0` in that
        // order, so the list rebuilds with the saved formula included.
        return
    }
    // If mode is 2 but the selection yields null, neither branch returns. The list below is drawn
    // while `modo` still holds 2.
    if (modo == 2 && formulaSelezionata != null) {
        UsoFormula(
            formula = formulaSelezionata,
            stato = stato,
            onIndietro = { modo = 0 },
            onModifica = { modo = 1 },
            modifier = modifier
        )
        return
    }

    // Elenco delle formule.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Clearing the selection to -1 makes the editor start blank. Its save handler then
            // calls `salvafnz` with -1.
            Button(onClick = {
                selezionata = -1
                messaggio = ""
                modo = 1
            }) {
                Text("Nuova")
            }
            OutlinedButton(onClick = {
                scambioAperto = !scambioAperto
                messaggio = ""
            }) {
                Text(if (scambioAperto) "Chiudi scambio" else "Esporta e importa")
            }
        }
        // The message is set by the archive actions and emptied whenever the user navigates or
        // toggles the exchange panel.
        if (messaggio.isNotEmpty()) {
            Text(text = messaggio, color = colori.primary, fontSize = 12.sp)
        }
        if (scambioAperto) {
            Text(
                text = "Una formula per riga, nel formato  nome|equazione  " +
                    "(sistema: nome|equazione1|equazione2).",
                color = colori.onSurfaceVariant,
                fontSize = 11.sp
            )
            OutlinedTextField(
                value = testoImport,
                onValueChange = { testoImport = it },
                modifier = Modifier.fillMaxWidth().gestiscitastierafnz(),
                label = { Text("Formule") },
                maxLines = 6,
                minLines = 3
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Export replaces whatever is in the text field with the archive's textual form.
                // This allows a round trip through the same field.
                OutlinedButton(onClick = {
                    testoImport = formule.esportafnz()
                }) {
                    Text("Esporta")
                }
                // `importafnz` returns how many formulas were added. A result of 0 picks the
                // "nothing new" message, while 2 shows "Formule aggiunte: 2".
                OutlinedButton(onClick = {
                    val importate = formule.importafnz(testoImport)
                    aggiornamento++
                    messaggio = if (importate > 0) {
                        "Formule aggiunte: $importate"
                    } else {
                        "Nessuna formula nuova trovata."
                    }
                }) {
                    Text("Importa")
                }
                OutlinedButton(onClick = {
                    formule.ripristinafnz()
                    aggiornamento++
                    messaggio = "Esempi ripristinati."
                }) {
                    Text("Esempi")
                }
            }
            HorizontalDivider()
        }
        if (elenco.isEmpty()) {
            Text(
                text = "Nessuna formula. Tocca Nuova per crearne una, " +
                    "oppure Esempi nel pannello di scambio.",
                color = colori.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
        // `indice` is the row's position in the list as of the last reload. It is passed unchanged
        // to the archive calls, so those positions assume the archive has not changed since then.
        elenco.forEachIndexed { indice, formula ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Only the selection is recorded here. `formulaSelezionata` is derived
                        // from it on the next recomposition.
                        selezionata = indice
                        messaggio = ""
                        modo = 2
                    }
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(text = formula.nome, color = colori.onSurface, fontSize = 15.sp)
                Text(
                    text = formula.testofnz(),
                    color = colori.primary,
                    fontSize = 12.sp
                )
                Text(
                    text = "Variabili: " + formula.variabilifnz().joinToString(", "),
                    color = colori.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(onClick = {
                        selezionata = indice
                        messaggio = ""
                        modo = 1
                    }) {
                        Text("Modifica")
                    }
                    // Duplication goes through the archive, followed by a counter bump that
                    // rebuilds the list so the copy appears.
                    OutlinedButton(onClick = {
                        formule.duplicafnz(indice)
                        aggiornamento++
                        messaggio = "Formula duplicata."
                    }) {
                        Text("Duplica")
                    }
                    // Only formulas whose name is not in `nomipredefiniti` get a delete button.
                    // Modify and duplicate remain available for every row.
                    if (formula.nome !in ArchivioFormule.nomipredefiniti) {
                        OutlinedButton(onClick = { daCancellare = indice }) {
                            Text("Cancella")
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
    // The dialog is composed after the Column, outside the scrolling list. It stays visible until
    // `daCancellare` returns to -1.
    elenco.getOrNull(daCancellare)?.let { formula ->
        DialogoConferma(
            domanda = "Eliminare la formula \"" + formula.nome + "\"?",
            bottoni = listOf(
                BottoneConferma("Annulla", RuoloBottone.ANNULLA) { daCancellare = -1 },
                BottoneConferma("Elimina", RuoloBottone.DISTRUTTIVO) {
                    // Deletion must read `daCancellare` before it is reset. Swapping these two
                    // lines would pass -1 to `eliminafnz`.
                    formule.eliminafnz(daCancellare)
                    daCancellare = -1
                    // The counter is bumped after deletion so the reloaded list no longer includes
                    // the removed entry.
                    aggiornamento++
                    messaggio = "Formula eliminata."
                }
            ),
            onChiudi = { daCancellare = -1 }
        )
    }
}
