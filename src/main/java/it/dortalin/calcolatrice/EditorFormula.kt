/*
 * Shows a form that creates or edits a Formula, with a name field, a first equation and an
 * optional second equation turned on by a chip. Each recomposition rebuilds the equation list from
 * the field state, lists the recognised variables through MotoreCalcolo.variabilifnz and validates
 * the list with controllofnz. The status line and the Save button's enabled state come from that
 * result and from whether the name is still non-empty after Formula.puliscifnz. On save, the name
 * and each equation pass through puliscifnz before going to onSalva, while Annulla only calls
 * onAnnulla.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EditorFormula(formula: Formula?, onSalva: (Formula) -> Unit, onAnnulla: () -> Unit, modifier: Modifier = Modifier) {
    // Field state is keyed on formula, so passing a different formula or null resets every field.
    // Recompositions with the same formula keep the user's edits, and a missing equation index
    // becomes an empty string.
    val nome = remember(formula) { mutableStateOf(formula?.nome ?: "") }
    val eq1 = remember(formula) { mutableStateOf(formula?.equazioni?.getOrNull(0) ?: "") }
    // eq2 keeps its text while the chip is off, so turning the system back on restores it.
    val eq2 = remember(formula) { mutableStateOf(formula?.equazioni?.getOrNull(1) ?: "") }
    val sistema = remember(formula) { mutableStateOf(formula?.sistemaflag ?: false) }

    // The list is rebuilt on every recomposition, and with sistema off it holds only eq1, so the
    // saved Formula then has a single equation.
    val equazioni = buildList {
        add(eq1.value)
        if (sistema.value) add(eq2.value)
    }
    // toSet merges variables shared by both equations, so an r used in each is listed once.
    val vars = equazioni.flatMap { MotoreCalcolo.variabilifnz(it) }.toSet()
    val errore = controllofnz(equazioni)
    // The status texts below check the same two conditions in the same order, so the message shown
    // matches why Save is disabled.
    val salvaabilitato = errore.isEmpty() && Formula.puliscifnz(nome.value).isNotEmpty()

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(if (formula == null) "Nuova formula" else "Modifica formula", fontSize = 16.sp)
        OutlinedTextField(
            value = nome.value,
            onValueChange = { nome.value = it },
            modifier = Modifier.fillMaxWidth().gestiscitastierafnz(),
            singleLine = true,
            label = { Text("Nome (es. Area cilindro)") },
        )
        OutlinedTextField(
            value = eq1.value,
            onValueChange = { eq1.value = it },
            modifier = Modifier.fillMaxWidth().gestiscitastierafnz(),
            singleLine = false,
            maxLines = 3,
            minLines = 1,
            label = { Text("Equazione 1") },
            placeholder = { Text("es. V=pi*r^2*h") },
        )
        FilterChip(
            selected = sistema.value,
            onClick = { sistema.value = !sistema.value },
            label = { Text("Aggiungi una seconda equazione (sistema)") },
        )
        if (sistema.value) {
            OutlinedTextField(
                value = eq2.value,
                onValueChange = { eq2.value = it },
                modifier = Modifier.fillMaxWidth().gestiscitastierafnz(),
                singleLine = false,
                maxLines = 3,
                minLines = 1,
                label = { Text("Equazione 2") },
                placeholder = { Text("es. S=2*pi*r*h+2*pi*r^2") },
            )
        }
        Text(
            "Variabili riconosciute: ${if (vars.isEmpty()) "nessuna" else vars.joinToString(", ")}",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            "Usa il simbolo * per moltiplicare (2*r, non 2r). Potenza con ^. " +
                "Funzioni: sin cos tan asin acos atan ln log sqrt cbrt abs. " +
                "Costanti: pi, e. I nomi sin, cos, pi e simili non possono essere variabili.",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (errore.isNotEmpty()) {
            Text(errore, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
        } else if (Formula.puliscifnz(nome.value).isEmpty()) {
            Text("Serve un nome per la formula.", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
        } else {
            Text("Formula valida.", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The lambda saves the equation list built in the latest composition, cleaned the same
            // way as the name.
            Button(
                onClick = {
                    onSalva(
                        Formula(
                            nome = Formula.puliscifnz(nome.value),
                            equazioni = equazioni.map { Formula.puliscifnz(it) },
                        )
                    )
                },
                enabled = salvaabilitato,
            ) { Text("Salva") }
            OutlinedButton(onClick = onAnnulla) { Text("Annulla") }
        }
    }
}

/** Messaggio d'errore per l'utente, oppure stringa vuota se tutto e' a posto. */
private fun controllofnz(equazioni: List<String>): String {
    // The checks run in order, and each one guards the later ones; for example, partifnz is
    // reached only once every equation contains an equals sign.
    if (equazioni.any { it.isBlank() }) return "Scrivi l'equazione."
    if (equazioni.any { "=" !in it }) return "Serve il segno = in ogni equazione."
    // Every variable from every equation gets the same test value, so a single base is shared
    // across both equations.
    val vars = equazioni.flatMap { MotoreCalcolo.variabilifnz(it) }.toSet()
    if (vars.isEmpty()) return "Serve almeno una variabile."
    for (eq in equazioni) {
        val (sx, dx) = RisolutoreEquazioni.partifnz(eq) ?: return "Scrittura non valida: $eq"
        // A side that gives null at one base can still pass at another. For example, V=pi*r^2*h at
        // base 1.0 gives env {V=1.0, r=1.0, h=1.0}, both sides evaluate, and any stops there.
        val calcolabile = listOf(1.0, 2.0, 0.5, 3.0).any { base ->
            val env = vars.associateWith { base }
            RisolutoreEquazioni.valutafnz(sx, env, true) != null && RisolutoreEquazioni.valutafnz(dx, env, true) != null
        }
        // The message names the first equation that fails, and later equations are not checked.
        if (!calcolabile) return "Scrittura non calcolabile: $eq (ricorda il simbolo * per moltiplicare)"
    }
    // The empty string is the only value meaning valid, and EditorFormula tests for it with
    // isEmpty.
    return ""
}
