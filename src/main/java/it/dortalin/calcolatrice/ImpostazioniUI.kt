/*
 * Builds the settings screen in Compose as a header, a scrolling column of collapsible sections
 * and a footer, where only one section can be open at a time. The open section is tracked by the
 * string id in `aperto`, and the empty string means every section is closed. Each control updates
 * its local Compose state, so the screen redraws, and writes the same value straight into the
 * shared `Impostazioni` object. The conversion-order section keeps its list in state and saves it
 * back as one semicolon-joined string on every move.
 */
package it.dortalin.calcolatrice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Schermata Impostazioni, con sezioni a fisarmonica. */

// ======================================================================================
// IMPOSTAZIONI
// ======================================================================================

@Composable
fun SchermataImpostazioni(impostazioni: Impostazioni, onChiudi: () -> Unit) {
    // The system back gesture closes the screen through the same `onChiudi` callback as the
    // header.
    BackHandler { onChiudi() }
    val context = LocalContext.current
    val c = MaterialTheme.colorScheme
    // `remember` reads these three values from `impostazioni` only on first composition, and after
    // that the local state and the object are kept in step by the handlers below.
    var trasparenza by remember { mutableFloatStateOf(impostazioni.trasparenza) }
    var avvioFlottante by remember { mutableStateOf(impostazioni.avvioflottanteflag) }
    var ricordaStato by remember { mutableStateOf(impostazioni.ricordastatoflag) }
    val permessi = statopermessiconricontrollofnz(context)
    // If any permission is not granted, the screen opens with the permissions section expanded;
    // otherwise it opens with all sections closed.
    var aperto by remember { mutableStateOf(if (!permessi.tuttoverde) "permessi" else "") }
    val scroll = rememberScrollState()

    Surface(modifier = Modifier.fillMaxSize(), color = c.background) {
        Column(modifier = Modifier.systemBarsPadding().fillMaxSize()) {
            IntestazioneSecondaria("Impostazioni", onChiudi)
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Finestra flottante
                SezioneImpostazioni("Finestra flottante", "flottante", aperto, { aperto = it }) {
                    // The percentage is truncated, not rounded: a value of 0.557 shows as 55%.
                    Text("Trasparenza iniziale: ${(trasparenza * 100).toInt()}%", color = c.onSurfaceVariant)
                    // Every drag step is saved to `impostazioni.trasparenza` immediately, and the
                    // value stays between 20% and 100%.
                    Slider(
                        value = trasparenza,
                        onValueChange = { trasparenza = it; impostazioni.trasparenza = it },
                        valueRange = 0.2f..1.0f
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Avvia in finestra flottante", Modifier.weight(1f), color = c.onSurfaceVariant)
                        // The two switches exclude each other: turning this one on also turns off
                        // "remember state", both on screen and in settings. Turning it off leaves
                        // the other switch as it is, so both can be off.
                        Switch(checked = avvioFlottante, onCheckedChange = {
                            avvioFlottante = it; impostazioni.avvioflottanteflag = it
                            if (it && ricordaStato) { ricordaStato = false; impostazioni.ricordastatoflag = false }
                        })
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Ricorda ultimo stato e posizione", Modifier.weight(1f), color = c.onSurfaceVariant)
                        // Mirror of the switch above: enabling it turns off the floating-start
                        // option.
                        Switch(checked = ricordaStato, onCheckedChange = {
                            ricordaStato = it; impostazioni.ricordastatoflag = it
                            if (it && avvioFlottante) { avvioFlottante = false; impostazioni.avvioflottanteflag = false }
                        })
                    }
                }
                // Ordine conversioni
                SezioneImpostazioni("Ordine conversioni", "ordine", aperto, { aperto = it }) {
                    // The section opens and closes like the others, and the reordering list inside
                    // it saves its own changes.
                    OrdineConversioni(impostazioni)
                }
                // Permessi
                SezioneFisarmonica(
                    "Permessi",
                    false,
                    Modifier,
                    aperto == "permessi",
                    { aperto = if (it) "permessi" else "" }
                ) { GruppoPermessi(context, permessi) }
            }
            // Suggerimento: compare solo se c'e da scorrere.
            if (scroll.canScrollForward) {
                // The hint appears only while the column can still scroll down, so it disappears
                // once the user reaches the end.
                Text(
                    "^ altre impostazioni",
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    color = c.onSurfaceVariant, fontSize = 11.sp, textAlign = TextAlign.Center
                )
            }
            PiedeFirmaLog()
        }
    }
}

/**
 * Adapts the shared accordion to the single-open rule: a section counts as open when its id
 * matches `apertoid`. Opening it reports its id, and closing it reports "", which collapses
 * everything.
 */
@Composable
private fun SezioneImpostazioni(
    titolo: String, id: String, apertoid: String, onApri: (String) -> Unit,
    contenuto: @Composable () -> Unit
) {
    SezioneFisarmonica(titolo, false, Modifier, apertoid == id, { onApri(if (it) id else "") }, contenuto)
}

// ======================================================================================
// CONVERSIONI (ordine)
// ======================================================================================

/** Ordine delle conversioni, riordinabile con le frecce su/giu. */
@Composable
private fun OrdineConversioni(impostazioni: Impostazioni) {
    val c = MaterialTheme.colorScheme
    // The starting order comes from the base conversion names combined with the saved order
    // string, and it is computed only once per composition of this section.
    val lista = remember {
        mutableStateOf(ordinaconversionifnz(nomiconversionibasefnz(), impostazioni.ordineconversioni))
    }

    // Updates the state, which redraws the rows, and saves the order with ";" as the separator,
    // for example ["A","B","C"] becomes "A;B;C".
    fun salvafnz(list: List<String>) {
        lista.value = list
        impostazioni.ordineconversioni = list.joinToString(";")
    }

    Text("Trascina in alto quello che vuoi per primo.", color = c.onSurfaceVariant, fontSize = 11.sp)
    lista.value.forEachIndexed { i, nome ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(nome, Modifier.weight(1f), color = c.onSurface, fontSize = 14.sp)
            // "su" is shown on every row except the first, so index i-1 always exists.
            if (i > 0) Text(
                "su", color = Colori.accentoInfo, fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // Swaps this row with the one above it: in [A,B,C], tapping "su" on C gives
                    // [A,C,B].
                    val m = lista.value.toMutableList(); m[i - 1] = nome; m[i] = lista.value[i - 1]
                    salvafnz(m)
                }.padding(horizontal = 8.dp, vertical = 4.dp)
            )
            // "giu" is shown on every row except the last, so index i+1 always exists.
            if (i < lista.value.size - 1) Text(
                "giu", color = Colori.accentoInfo, fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // Swaps this row with the one below it: in [A,B,C], tapping "giu" on A gives
                    // [B,A,C].
                    val m = lista.value.toMutableList(); m[i + 1] = nome; m[i] = lista.value[i + 1]
                    salvafnz(m)
                }.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}
