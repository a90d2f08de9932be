package it.dortalin.calcolatrice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PiedeFirmaLog(modifier: Modifier = Modifier) {
    val contesto = LocalContext.current
    val versione = Versione.leggifnz(contesto)
    // This is read once per composition entry; afterwards it is kept in sync only by the long
    // press and by onStato from the dialog.
    val logattivo = remember { mutableStateOf(GestoreLog.logattivofnz(contesto)) }
    val mostraSalvataggio = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Colori.areaScura)
            .border(1.dp, if (logattivo.value) Colori.statoWarning else Color.Transparent)
            .pointerInput(Unit) {
                // Pressione prolungata VERA (~5s): attende il rilascio per max 5s; se NON
                // rilascia nel tempo e' una pressione prolungata, non un tocco normale.
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even if something else has
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    // A null result means the 5000 ms timeout expired with the finger still down,
                    // which is treated as the long press; a release or a cancellation (the finger
                    // leaves the footer, or a scroll takes the pointer) within 5 s gives true and
                    // is ignored.
                    val rilasciato = withTimeoutOrNull(5000) { waitForUpOrCancellation(); true }
                    if (rilasciato == null) pressioneprolungatafnz(contesto, logattivo, mostraSalvataggio)
                }
            }
    ) {
        HorizontalDivider(color = if (logattivo.value) Colori.statoWarning else Colori.separatoreBordo)
        Text(
            text = "Analyst: Mario Esempio · Dev: Claude AI · v$versione · CC BY 4.0 - autore.example",
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            color = Colori.testoEtichette,
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }
    // The dialog stays composed while mostraSalvataggio is true; every path in it ends by calling
    // onChiudi.
    if (mostraSalvataggio.value) {
        DialogoSalvataggioLog(
            onChiudi = { mostraSalvataggio.value = false },
            onStato = { logattivo.value = GestoreLog.logattivofnz(contesto) }
        )
    }
}

// ============================================================
// PRESSIONE PROLUNGATA SUL PIEDE
//   - log OFF -> accende (+ evento "attiva log debug")
//   - log ON senza file -> spegne
//   - log ON con file -> dialogo salva/annulla
// ============================================================
private fun pressioneprolungatafnz(
    contesto: Context,
    logattivo: MutableState<Boolean>,
    mostraSalvataggio: MutableState<Boolean>
) {
    // The state is re-read from GestoreLog rather than trusting logattivo, so the branch follows
    // the stored state.
    if (!GestoreLog.logattivofnz(contesto)) {
        // The log is enabled before the "attiva log debug" event is written.
        GestoreLog.attivafnz(contesto)
        GestoreLog.scrivilogfnz(contesto, "log", "attiva log debug", "OK", "")
        logattivo.value = true
    } else if (!GestoreLog.fileesistefnz(contesto)) {
        GestoreLog.disattivafnz(contesto)
        logattivo.value = false
    } else {
        mostraSalvataggio.value = true
    }
}

// Salva il log nella cartella scelta e scrive l'esito come evento nel log; se il
// salvataggio riesce elimina il file e, se era scelto "Ferma", disattiva anche il log.
private fun eseguisalvalogfnz(contesto: Context, cartellauri: Uri, ferma: Boolean, onStato: () -> Unit) {
    // The saved file is deleted before the outcome is logged, so both success and failure leave
    // an event: after a save it is the first event of the new file.
    val esitoSalvataggio = GestoreLog.salvainsaffnz(contesto, cartellauri)
    if (esitoSalvataggio) GestoreLog.eliminafnz(contesto)
    GestoreLog.scrivilogfnz(contesto, "log", "salva log su cartella", if (esitoSalvataggio) "OK" else "ERRORE", "")
    if (esitoSalvataggio) {
        // The log is only disabled after a successful save; on failure it stays on and the file is
        // kept.
        if (ferma) GestoreLog.disattivafnz(contesto)
    } else {
        // Permesso perso o cartella non piu' disponibile: azzera il percorso
        // salvato, cosi' il prossimo salvataggio riparte dalla scelta della cartella.
        GestoreLog.impostapercorsosalvataggiofnz(contesto, "")
        Toast.makeText(
            contesto,
            "Impossibile salvare il log nella cartella scelta (permesso non piu' valido). Riprova, verra' richiesto di scegliere di nuovo la cartella.",
            Toast.LENGTH_LONG
        ).show()
    }
    // This always runs so the caller re-reads the on/off state from GestoreLog, whatever the
    // outcome.
    onStato()
}

@Composable
private fun DialogoSalvataggioLog(onChiudi: () -> Unit, onStato: () -> Unit) {
    val context = LocalContext.current
    // "Continua"/"Ferma" e' una scelta unica che vale per le azioni del dialogo:
    // "Continua" = resta attivo, "Ferma" = dopo l'azione disattiva il log.
    var ferma by remember { mutableStateOf(false) }
    // Scelta "Ferma" al momento dell'apertura del picker, usata quando torna la cartella.
    var fermaAlLancio by remember { mutableStateOf(false) }
    // This is remembered, so the damage check runs once when the dialog opens and not on
    // recompositions.
    val danneggiato = remember { GestoreLog.contenutodanneggiatofnz(context) }

    // Launcher registrato a questo livello (rememberLauncherForActivityResult va
    // chiamato incondizionatamente a ogni composizione del dialogo): il picker
    // della cartella parte SOLO se non esiste gia' un percorso salvataggio valido.
    val onResultCartella = remember(context, onChiudi, onStato) {
        { uri: Uri? ->
            if (uri != null) {
                // Prende il permesso persistente di lettura/scrittura sulla
                // cartella, cosi' i salvataggi successivi non riaprono il picker.
                try {
                    // A failure to take the persistable permission is swallowed, so the URI is
                    // still stored and the save is still attempted.
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                } catch (_: Exception) {}
                GestoreLog.impostapercorsosalvataggiofnz(context, uri.toString())
                // This passes fermaAlLancio, the choice stored when the picker was launched,
                // rather than reading ferma when the folder comes back.
                eseguisalvalogfnz(context, uri, fermaAlLancio, onStato)
            }
            // The dialog closes in every case, including a null URI when the picker is cancelled.
            onChiudi()
        }
    }
    val launcherCartella = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
        onResultCartella
    )

    ModaleOverlay(onChiudi, false) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Salvataggio log",
                modifier = Modifier.fillMaxWidth(),
                color = Colori.testoEtichette, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            Text(
                "File di log presente. Cosa vuoi fare?",
                modifier = Modifier.fillMaxWidth(),
                color = Colori.testoEtichette, fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            if (danneggiato) {
                // Solo un avviso: il controllo e' fatto una volta all'apertura del dialogo.
                Text(
                    "Attenzione: il log risulta danneggiato (probabile chiusura brusca dell'app). Verra' salvato il contenuto recuperabile.",
                    modifier = Modifier.fillMaxWidth(),
                    color = Colori.statoWarning, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                )
            }

            // Scelta unica Continua/Ferma, vale per Salva e Condividi.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both toggles write the single ferma flag, so exactly one is always selected; the
                // default is "Continua".
                ToggleContinuaFerma("Continua", selezionato = !ferma, modifier = Modifier.weight(1f)) { ferma = false }
                ToggleContinuaFerma("Ferma", selezionato = ferma, modifier = Modifier.weight(1f)) { ferma = true }
            }
            Text(
                if (ferma) "Il log verra' disattivato dopo l'azione scelta."
                else "Il log resta attivo: il file riparte da zero al prossimo evento.",
                modifier = Modifier.fillMaxWidth(),
                color = Colori.testoEtichette, fontSize = 11.sp,
                textAlign = TextAlign.Center
            )

            // "Salva su cartella..." -- usa la cartella gia' scelta se valida,
            // altrimenti apre il picker.
            BottoneLog("Salva su cartella...", Colori.bottonePrimario) {
                // A non-null result means a saved folder is still usable, so the picker is
                // skipped.
                val cartellauri = GestoreLog.percorsosalvataggiovalidofnz(context)
                if (cartellauri != null) {
                    eseguisalvalogfnz(context, cartellauri, ferma, onStato)
                    // Only the direct-save branch closes here; the picker branch closes in
                    // onResultCartella.
                    onChiudi()
                } else {
                    // This keeps the Continua/Ferma choice for onResultCartella, which applies it
                    // after the picker returns.
                    fermaAlLancio = ferma
                    launcherCartella.launch(null)
                }
            }

            BottoneLog("Condividi", Colori.accentoInfo) {
                val esitoCondivisione = GestoreLog.esportafnz(context)
                GestoreLog.scrivilogfnz(context, "log", "condividi log", if (esitoCondivisione) "OK" else "ERRORE", "")
                // The share event is written either way, but "Ferma" disables the log only when
                // the export succeeded; the file is not deleted on this path.
                if (esitoCondivisione && ferma) GestoreLog.disattivafnz(context)
                onStato()
                onChiudi()
            }

            BottoneLog("Annulla", Colori.bottoneNeutro) { onChiudi() }
        }
    }
}

@Composable
private fun ToggleContinuaFerma(
    testo: String,
    selezionato: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Text(
        text = testo,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(2.dp, if (selezionato) Colori.accentoInfo else Colori.separatoreBordo, RoundedCornerShape(8.dp))
            .background(if (selezionato) Colori.titlebarPannelli else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 10.dp),
        color = if (selezionato) Colori.accentoInfo else Colori.testoEtichette,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun BottoneLog(testo: String, sfondo: Color, onClick: () -> Unit) {
    Text(
        text = testo,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(sfondo)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 11.dp),
        color = Colori.testoEtichette,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
