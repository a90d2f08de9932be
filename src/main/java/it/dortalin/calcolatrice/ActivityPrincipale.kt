/*
 * Shows the calculator screen with Compose and, on first creation or on each new intent, decides
 * whether to open the floating window and push the task to the back. The decision needs the saved
 * settings to ask for it. It is skipped when the intent comes from the floating window, when
 * ServizioFlottante.attivoflag is already set, or when AvvioFlottante.permessook fails, and each
 * outcome is logged through GestoreLog. SchermataPrincipale switches between guide, settings and
 * main body with two local state flags. Its "Fluttua" button calls back into the activity, which
 * tries the same launch and shows a Toast if it fails.
 */
package it.dortalin.calcolatrice

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Activity principale: disegna la schermata calcolatrice.
 * Se è attiva la modalità flottante, all'avvio viene aperta la finestra
 * flottante e l'Activity viene ritirata subito in background.
 */
class ActivityPrincipale : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TemaApp {
                SchermataPrincipale(onFluttua = { fluttuafnz() })
            }
        }

        // Prima creazione di una nuova copia dell'Activity.
        if (savedInstanceState == null) valutaavvioflottantefnz("onCreate")
    }

    /**
     * Decide se aprire subito la finestra flottante, in base all'opzione di
     * avvio automatico oppure all'ultimo stato ricordato.
     */
    private fun valutaavvioflottantefnz(origine: String) {
        val impostazioni = Impostazioni(this)

        // Either auto-start alone or remember-state plus last-floating is enough:
        // avvioflottante=false, ricorda=true, ultimo=true gives true, while ricorda=false,
        // ultimo=true gives false.
        val serveavvio = impostazioni.avvioflottanteflag ||
            (impostazioni.ricordastatoflag && impostazioni.ultimoflottanteflag)
        // The comparison with true turns a null intent into false.
        val daflottante = intent?.getBooleanExtra("daflottante", false) == true
        val giaattivo = ServizioFlottante.attivoflag
        // Thanks to short-circuiting, the permission is checked here only when the other three
        // conditions already hold.
        val eseguibile = serveavvio && !daflottante && !giaattivo && AvvioFlottante.permessook(this)

        // The log is written whether or not the launch happens, and its detail text queries the
        // permission again.
        GestoreLog.scrivilogfnz(
            this,
            "ActivityPrincipale.$origine",
            "avvio flottante automatico",
            if (eseguibile) "OK" else "SALTATO",
            "avvioflottante=${impostazioni.avvioflottanteflag} ricorda=${impostazioni.ricordastatoflag} " +
                "ultimo=${impostazioni.ultimoflottanteflag} daflottante=$daflottante " +
                "giaattivo=$giaattivo permesso=${AvvioFlottante.permessook(this)}"
        )

        // The task moves to the back only when the launch call reports success, so a failed start
        // leaves the calculator visible.
        if (eseguibile && AvvioFlottante.avviafnz(this)) {
            moveTaskToBack(true)
        }
    }

    override fun onNewIntent(intento: Intent) {
        super.onNewIntent(intento)
        // Replacing the stored intent must come before the evaluation, because
        // valutaavvioflottantefnz reads the daflottante extra from intent.
        setIntent(intento)

        // Se l'Activity esiste già arriva soltanto il nuovo intent:
        // l'avvio flottante viene rivalutato anche in questo caso.
        valutaavvioflottantefnz("onNewIntent")
    }

    private fun fluttuafnz() {
        val permessook = AvvioFlottante.permessook(this)
        GestoreLog.scrivilogfnz(
            this,
            "ActivityPrincipale.fluttua",
            "richiesta flottante",
            if (permessook) "OK" else "PERMESSO ASSENTE",
            "canDrawOverlays=$permessook"
        )

        // The launch is attempted even when the permission was logged as missing; the branch
        // follows the return value of avviafnz, not the logged flag.
        if (AvvioFlottante.avviafnz(this)) {
            // Se la finestra flottante è partita, l'app va subito in secondo piano.
            moveTaskToBack(true)
        } else {
            // Altrimenti si chiede all'utente di concedere il permesso.
            Toast.makeText(
                this,
                "Concedi il permesso 'Mostra sopra altre app' e riprova.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

@Composable
fun SchermataPrincipale(onFluttua: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one Impostazioni instance across recompositions, and the settings screen
    // receives that same instance.
    val impostazioni = remember { Impostazioni(context) }
    var mostraImpostazioni by remember { mutableStateOf(false) }
    var mostraGuida by remember { mutableStateOf(false) }

    // The guide is checked first, so if both flags were true the guide would be the one shown.
    if (mostraGuida) {
        SchermataGuida(onChiudi = { mostraGuida = false })
    } else if (mostraImpostazioni) {
        SchermataImpostazioni(impostazioni, onChiudi = { mostraImpostazioni = false })
    } else {
        // Permission state is computed only while the main screen is composed, not while the guide
        // or settings are open.
        val permessi = statopermessiconricontrollofnz(context)
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.systemBarsPadding().fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // intestazione: prima la guida, poi le impostazioni
                IntestazioneApp(
                    { mostraGuida = true },
                    { mostraImpostazioni = true }
                )
                // pulsante per aprire la finestra fluttuante
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(onClick = onFluttua) {
                        Text("Fluttua")
                    }
                }
                // The banner appears when any permission in the result leaves tuttoverde false,
                // and tapping it opens the same settings screen as the header.
                if (!permessi.tuttoverde) {
                    // se manca anche un solo permesso, toccando l'avviso si aprono le impostazioni
                    Row(
                        modifier = Modifier.fillMaxWidth().background(Colori.statoWarning.copy(alpha = 0.18f))
                            .clickable { mostraImpostazioni = true }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Alcuni permessi consigliati non sono attivi. Tocca per sistemarli.",
                            color = Colori.statoWarning, fontSize = 12.sp
                        )
                    }
                }
                // A weight of 1 with fill gives the body all height left after the header, button
                // row and optional banner, keeping PiedeFirma at the bottom.
                CorpoApp(glostato, modifier = Modifier.weight(weight = 1f, fill = true).fillMaxWidth())
                PiedeFirma()
            }
        }
    }
}
