/*
 * Shows a screen where the user picks one unknown (or two for a system), types the other variables
 * and solves with RisolutoreEquazioni or RisolutoreSistema, then lists the steps, the solutions
 * and any warning. All screen state is keyed on the formula through remember(formula), so opening
 * a different formula resets it. Typed text goes through lettiValori, and valoriMancanti stops the
 * solve while any non-unknown lacks a number. The optional graph reads the same text fields but
 * excludes only the axis variable, and each "Usa" button hands a solution to StatoCalcolatrice
 * through usaRisultato.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Schermata d'uso di una formula: scegli l'incognita (o le due incognite di un sistema),
// inserisci i valori e calcola. Mostra le soluzioni con i passaggi e l'eventuale avviso;
// per una singola equazione può mostrare anche un grafico.
@Composable
fun UsoFormula(
    formula: Formula,
    stato: StatoCalcolatrice,
    onIndietro: () -> Unit,
    onModifica: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val variabili = formula.variabilifnz()
    // Raw text per variable name, not parsed numbers. Entries survive changes of unknown, so text
    // typed for a variable that later becomes an unknown stays here and is only skipped when read.
    val valori = remember(formula) { mutableStateMapOf<String, String>() }
    // Defaults to the first and second variables, or an empty string when the formula has fewer.
    var variabile1 by remember(formula) { mutableStateOf(variabili.firstOrNull() ?: "") }
    var variabile2 by remember(formula) { mutableStateOf(variabili.getOrNull(1) ?: "") }
    var risultatoEquazione by remember(formula) { mutableStateOf<RisultatoEquazione?>(null) }
    var risultatoSistema by remember(formula) { mutableStateOf<RisultatoSistema?>(null) }
    var errore by remember(formula) { mutableStateOf("") }
    var mostraGrafico by remember(formula) { mutableStateOf(false) }
    // The graph axis starts on the first unknown and follows it whenever the first row of chips is
    // clicked.
    var asseX by remember(formula) { mutableStateOf(variabili.firstOrNull() ?: "") }
    // At 0 an explicit formula is plotted as its right side; at 1 the plot falls back to the whole
    // equation like a non-explicit one.
    var indiceVerso by remember(formula) { mutableIntStateOf(0) }

    // These unknowns get no input field and are left out of the values passed to the solvers.
    // Example: variables [a, b, c] as a system solved for a and b leaves only the field for c.
    val selezionate = if (formula.sistemaflag) listOf(variabile1, variabile2)
    else listOf(variabile1)

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onIndietro) { Text("Indietro") }
            OutlinedButton(onClick = onModifica) { Text("Modifica") }
        }
        Text(formula.nome, color = cs.onSurface, fontSize = 16.sp)
        Text(formula.testofnz(), color = cs.primary, fontSize = 13.sp)

        Text("Incognita da cercare", color = cs.onSurfaceVariant, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            variabili.forEach { v ->
                FilterChip(
                    selected = variabile1 == v,
                    onClick = { variabile1 = v; asseX = v; risultatoEquazione = null; risultatoSistema = null },
                    label = { Text(v) },
                )
            }
        }
        if (formula.sistemaflag) {
            Text("Seconda incognita", color = cs.onSurfaceVariant, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                variabili.forEach { v ->
                    FilterChip(
                        selected = variabile2 == v,
                        onClick = { variabile2 = v; risultatoSistema = null },
                        label = { Text(v) },
                    )
                }
            }
        }

        variabili.filter { it !in selezionate }.forEach { v ->
            OutlinedTextField(
                value = valori[v] ?: "",
                onValueChange = { valori[v] = it; risultatoEquazione = null; risultatoSistema = null },
                label = { Text(v) },
                modifier = Modifier.fillMaxWidth().gestiscitastierafnz(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            // Results are cleared before validating, so a rejected press leaves only the error
            // message on screen.
            Button(onClick = {
                risultatoEquazione = null
                risultatoSistema = null
                if (formula.sistemaflag) {
                    // With the same unknown twice, the solver would get one unknown named twice,
                    // so the press stops here.
                    if (variabile1 == variabile2) { errore = "Scegli due incognite diverse."; return@Button }
                    // A field left empty or holding text like "abc" counts as missing, and its
                    // name is listed in the message.
                    val mancanti = valoriMancanti(variabili, valori, selezionate)
                    if (mancanti.isNotEmpty()) { errore = "Valori mancanti: ${mancanti.joinToString(", ")}"; return@Button }
                    errore = ""
                    // Systems read the first two equations of the formula, and the solutions come
                    // back as pairs in the order variabile1, variabile2.
                    risultatoSistema = RisolutoreSistema.risolvifnz(
                        formula.equazioni[0], formula.equazioni[1],
                        lettiValori(variabili, valori, selezionate),
                        variabile1, variabile2, stato.gradiflag,
                    )
                } else {
                    val mancanti = valoriMancanti(variabili, valori, selezionate)
                    if (mancanti.isNotEmpty()) { errore = "Valori mancanti: ${mancanti.joinToString(", ")}"; return@Button }
                    errore = ""
                    risultatoEquazione = RisolutoreEquazioni.risolvifnz(
                        formula.equazioni[0], lettiValori(variabili, valori, selezionate),
                        variabile1, stato.gradiflag,
                    )
                }
            }) { Text("Calcola") }

            // The graph plots one equation against one axis, so systems never offer it.
            if (!formula.sistemaflag) {
                OutlinedButton(onClick = { mostraGrafico = !mostraGrafico }) {
                    Text(if (mostraGrafico) "Chiudi grafico" else "Grafico", fontSize = 12.sp)
                }
            }
        }

        if (errore.isNotEmpty()) Text(errore, color = cs.error, fontSize = 12.sp)

        risultatoEquazione?.let { r ->
            HorizontalDivider()
            r.passaggi.forEach { Text(it, color = cs.onSurfaceVariant, fontSize = 12.sp) }
            r.soluzioni.forEachIndexed { idx, x ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    // With several solutions each label gets a 1-based suffix, e.g. x1 and x2; a
                    // single solution is labelled plain x.
                    val etichetta = variabile1 + (if (r.soluzioni.size > 1) "${idx + 1}" else "")
                    Text("$etichetta = ${RisolutoreEquazioni.numerofnz(x)}",
                        color = cs.primary, fontSize = 15.sp)
                    OutlinedButton(onClick = { usaRisultato(stato, x) }) { Text("Usa") }
                }
            }
            if (r.avviso.isNotEmpty()) Text(r.avviso, color = cs.tertiary, fontSize = 11.sp)
        }

        risultatoSistema?.let { s ->
            HorizontalDivider()
            s.passaggi.forEach { Text(it, color = cs.onSurfaceVariant, fontSize = 12.sp) }
            // Each pair is destructured in the same order the unknowns were passed to the solver.
            s.soluzioni.forEach { (x, y) ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    Text("$variabile1 = ${RisolutoreEquazioni.numerofnz(x)}", color = cs.primary, fontSize = 14.sp)
                    OutlinedButton(onClick = { usaRisultato(stato, x) }) { Text("Usa") }
                    Text("$variabile2 = ${RisolutoreEquazioni.numerofnz(y)}", color = cs.primary, fontSize = 14.sp)
                    OutlinedButton(onClick = { usaRisultato(stato, y) }) { Text("Usa") }
                }
            }
            if (s.avviso.isNotEmpty()) Text(s.avviso, color = cs.tertiary, fontSize = 11.sp)
        }

        if (mostraGrafico && !formula.sistemaflag) {
            HorizontalDivider()
            // When partifnz returns null there is no left side to inspect, so explicit mode can
            // never apply.
            val parti = RisolutoreEquazioni.partifnz(formula.equazioni[0])
            val varLato = if (parti != null) MotoreCalcolo.variabilifnz(parti.first) else emptyList()
            // Variabile esplicita: il lato sinistro è formato solo da quella variabile.
            val variabileEsplicita = if (parti != null && varLato.size == 1 && parti.first.trim() == varLato[0]) varLato[0] else null
            // Example: for "y = a*x + b" with x on the axis and orientation 0, y is plotted
            // against x; putting y on the axis or picking orientation 1 switches back to the whole
            // equation.
            val daEsplicita = variabileEsplicita != null && variabileEsplicita != asseX && indiceVerso == 0

            Text("Variabile sull'asse orizzontale", color = cs.onSurfaceVariant, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                variabili.forEach { v ->
                    FilterChip(
                        selected = asseX == v,
                        onClick = { asseX = v },
                        label = { Text(v) },
                    )
                }
            }
            // The orientation chips appear only when an explicit variable exists and is not on the
            // axis. indiceVerso keeps its value while they are hidden.
            if (variabileEsplicita != null && variabileEsplicita != asseX) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    FilterChip(
                        selected = indiceVerso == 0,
                        onClick = { indiceVerso = 0 },
                        label = { Text("sinistra = destra") },
                    )
                    FilterChip(
                        selected = indiceVerso == 1,
                        onClick = { indiceVerso = 1 },
                        label = { Text("destra = sinistra") },
                    )
                }
            }

            // Only the axis variable is excluded here, so leftover text for the solved unknown
            // still becomes a fixed value even though its field is hidden.
            val valoriLetti = lettiValori(variabili, valori, listOf(asseX))
            // In modalità esplicita si traccia il lato destro in funzione della variabile sull'asse.
            val usaEsplicita = daEsplicita && parti != null
            val funzione = if (usaEsplicita) {
                RisolutoreEquazioni.andamentofnz(parti.second, valoriLetti, asseX, stato.gradiflag)
            } else {
                // When funzionefnz returns null, a function that gives null for every x is used
                // instead, so Grafico always receives something to draw.
                RisolutoreEquazioni.funzionefnz(
                    formula.equazioni[0], valoriLetti, asseX, stato.gradiflag,
                ) ?: { _: Double -> null }
            }
            // The vertical axis is named after the explicit variable in explicit mode, otherwise
            // after the left minus right difference.
            val titoloAsse = when {
                usaEsplicita -> variabileEsplicita
                else -> "sinistra - destra"
            }
            // Valore inserito per la variabile esplicita, se presente.
            val puntoOrdinata = if (usaEsplicita) valoriLetti[variabileEsplicita] else null
            // Le soluzioni si segnano sul grafico solo quando l'asse è l'incognita risolta.
            val soluzioniGrafico = if (asseX == variabile1) risultatoEquazione?.soluzioni ?: emptyList() else emptyList()
            // In explicit mode the explicit variable is the plotted output, so it is not required
            // as an input.
            val mancantiGrafico = variabili.filter { it != asseX && !valoriLetti.containsKey(it) && !(usaEsplicita && it == variabileEsplicita) }
            if (mancantiGrafico.isNotEmpty()) {
                Text("Per il grafico servono anche: ${mancantiGrafico.joinToString(", ")}",
                    color = cs.error, fontSize = 11.sp)
            }
            // Example key: "Moto|t|0|a=2.0,v=3.0|1.5". Entries are sorted by name so that the key
            // does not depend on the iteration order of the HashMap.
            Grafico(
                funzione,
                soluzioniGrafico,
                puntoOrdinata,
                asseX,
                titoloAsse,
                // La chiave cambia con formula, asse, verso, valori letti e soluzioni.
                formula.nome + "|" + asseX + "|" + indiceVerso + "|" +
                    valoriLetti.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" } + "|" +
                    soluzioniGrafico.joinToString(","),
                Modifier.fillMaxWidth(),
            )
        }
    }
}

// Legge dai campi di testo i valori numerici delle variabili, escluse quelle indicate
// (un valore scritto per un'incognita esclusa viene ignorato).
private fun lettiValori(
    variabili: List<String>,
    valori: Map<String, String>,
    escludi: List<String>,
): Map<String, Double> {
    // HashMap iteration order is not defined, which is why callers that build strings from it sort
    // first.
    val mappa = HashMap<String, Double>()
    for (v in variabili) {
        if (v in escludi) continue
        // A comma is accepted as the decimal separator: "3,5" gives 3.5, but "1,000" becomes
        // "1.000", which is 1.0. Blank or non-numeric text is silently left out of the map instead
        // of raising an error.
        val numero = (valori[v] ?: "").replace(',', '.').trim().toDoubleOrNull()
        if (numero != null) mappa[v] = numero
    }
    return mappa
}

// Variabili non escluse che non hanno un valore numerico valido.
private fun valoriMancanti(
    variabili: List<String>,
    valori: Map<String, String>,
    escludi: List<String>,
): List<String> {
    val letti = lettiValori(variabili, valori, escludi)
    // Parses the fields again and keeps the order of variabili, so missing names are reported in
    // the formula's own variable order.
    return variabili.filter { it !in escludi && !letti.containsKey(it) }
}

// Riusa il risultato nella calcolatrice e torna alla prima scheda.
private fun usaRisultato(calcolatrice: StatoCalcolatrice, x: Double) {
    // The value passes through FormatoNumero.internofnz with 12 before the calculator receives it.
    calcolatrice.riusarisultatofnz(FormatoNumero.internofnz(x, 12))
    calcolatrice.scheda = 0
}
