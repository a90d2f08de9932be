/*
 * Shows a full-screen quick guide built from a fixed, in-memory list of help sections, each
 * rendered as an expandable accordion row. The screen keeps a single piece of state, the id of the
 * open section, and each row compares its own id to it to decide whether it is expanded. Opening a
 * row replaces that id, so any previously open row collapses on the same recomposition. Both the
 * system back action and the header close control call the same onChiudi callback supplied by the
 * caller.
 */
package it.dortalin.calcolatrice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each id must be unique and different from the "all closed" marker used below, otherwise several
 * rows would expand together or a row would show as open when none is selected.
 */
private val sezionimanuale: List<SezioneManuale> = listOf(
    SezioneManuale(
        id = "calcolatrice",
        titolo = "Calcolatrice",
        contenuto = "La tastiera della prima scheda esegue le operazioni comuni (addizione, " +
            "sottrazione, moltiplicazione, divisione) e le funzioni scientifiche disponibili nei " +
            "tasti dedicati. Il risultato resta a disposizione per essere riusato nelle altre " +
            "schede."
    ),
    SezioneManuale(
        id = "conversioni",
        titolo = "Conversioni",
        contenuto = "La scheda Conversioni trasforma un valore da un'unita' di misura a un'altra " +
            "(lunghezza, peso, e le altre categorie disponibili). Si scelgono l'unita' di partenza " +
            "e quella di arrivo dai due elenchi, poi 'Usa nel calcolo' riporta il risultato nella " +
            "calcolatrice."
    ),
    SezioneManuale(
        id = "equazioni",
        titolo = "Equazioni",
        contenuto = "La scheda Equazioni permette di salvare formule personalizzate, richiamarle " +
            "in seguito e calcolarne il risultato inserendo i valori richiesti. Il tasto " +
            "'Elimina' su una formula salvata chiede sempre una conferma prima di cancellarla."
    ),
    SezioneManuale(
        id = "fotocamera",
        titolo = "Foto (leggi un calcolo da una foto)",
        contenuto = "Nella scheda Calcolatrice, in alto, il tasto 'Foto' (accanto a 'Cron') c'e' " +
            "sempre, sia a schermo intero sia nella finestra flottante. Inquadri un'espressione " +
            "scritta, l'app la legge offline e, dopo conferma, inserisce il risultato nel " +
            "display. Al primo uso viene chiesto il permesso della fotocamera; se lo neghi lo " +
            "puoi riattivare dal gruppo Permessi nelle Impostazioni. Dalla finestra flottante il " +
            "tasto 'Foto' apre per un momento una schermata a parte per la fotocamera: al termine " +
            "si torna alla finestra flottante col risultato gia' inserito."
    ),
    SezioneManuale(
        id = "fluttua",
        titolo = "Fluttua",
        contenuto = "Il tasto 'Fluttua' riduce la calcolatrice a una piccola finestra che resta " +
            "visibile sopra le altre app, cosi' si puo' continuare a usarla senza lasciare " +
            "l'app in primo piano. Richiede il permesso di sovrapposizione (si concede dal gruppo " +
            "Permessi nelle Impostazioni)."
    ),
    SezioneManuale(
        id = "impostazioni",
        titolo = "Impostazioni e permessi",
        contenuto = "Nelle Impostazioni (icona a ingranaggio in alto) si regola la trasparenza " +
            "della finestra flottante e si controlla lo stato dei permessi consigliati: un " +
            "pallino verde significa che il permesso e' attivo, un pallino rosso significa che " +
            "manca ancora; si sistema toccando la relativa riga."
    )
)

@Composable
fun SchermataGuida(onChiudi: () -> Unit) {
    // While this screen is in composition, the system back press is consumed here and routed to
    // onChiudi instead of reaching the rest of the app.
    BackHandler(onBack = onChiudi)
    // Una sola sezione aperta alla volta (fisarmonica): stringa vuota = tutte chiuse.
    var sezioneAperta by remember { mutableStateOf("") }
    // Both this and sezioneAperta use remember, not rememberSaveable, so scroll position and the
    // open section reset after a configuration change such as rotation.
    val scorrimento = rememberScrollState()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.systemBarsPadding().fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            IntestazioneSecondaria("Guida rapida", onChiudi)
            // weight(1f) gives this column only the height left under the header, so just the
            // sections scroll while the header stays fixed; padding after verticalScroll sits
            // inside the scrolled content.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .verticalScroll(scorrimento).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Example: tapping "Fluttua" calls onCambia(true), setting sezioneAperta to
                // "fluttua", so every other row evaluates aperto as false and closes; tapping it
                // again calls onCambia(false) and clears the value. remember(manuale) keeps the
                // same callback instance across recompositions for an unchanged entry.
                sezionimanuale.forEach { manuale ->
                    SezioneFisarmonica(
                        manuale.titolo,
                        false,
                        aperto = sezioneAperta == manuale.id,
                        onCambia = remember(manuale) {
                            { aperta: Boolean -> sezioneAperta = if (aperta) manuale.id else "" }
                        }
                    ) {
                        Text(
                            text = manuale.contenuto,
                            color = Colori.testoEtichette,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }
    }
}
