package it.dortalin.calcolatrice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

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
        val context = this
        val impostazioni = Impostazioni(context)

        // The auto-start option alone is enough; otherwise the remembered state needs both the
        // remember flag and the last floating flag.
        val serveavvio = impostazioni.avvioflottanteflag ||
            (impostazioni.ricordastatoflag && impostazioni.ultimoflottanteflag)
        // A missing intent or extra counts as false.
        val daflottante = intent?.getBooleanExtra("daflottante", false) == true
        val giaattivo = ServizioFlottante.attivoflag
        // Starts only when requested, not opened from the floating window, the service is not
        // already active, and overlay permission is granted.
        val eseguibile = serveavvio && !daflottante && !giaattivo && AvvioFlottante.permessook(context)

        GestoreLog.scrivilogfnz(
            context,
            "ActivityPrincipale.$origine",
            "avvio flottante automatico",
            if (eseguibile) "OK" else "SALTATO",
            "avvioflottante=${impostazioni.avvioflottanteflag} ricorda=${impostazioni.ricordastatoflag} " +
                "ultimo=${impostazioni.ultimoflottanteflag} daflottante=$daflottante " +
                "giaattivo=$giaattivo permesso=${AvvioFlottante.permessook(context)}"
        )

        // The Activity goes to the background only if the floating window actually started.
        if (eseguibile && AvvioFlottante.avviafnz(context)) {
            moveTaskToBack(true)
        }
    }

    override fun onNewIntent(intento: Intent) {
        super.onNewIntent(intento)
        // Replaces the stored intent so the check below reads the "daflottante" extra of this new
        // intent, not the one that first created the Activity.
        setIntent(intento)

        // Se l'Activity esiste già arriva soltanto il nuovo intent:
        // l'avvio flottante viene rivalutato anche in questo caso.
        valutaavvioflottantefnz("onNewIntent")
    }

    private fun fluttuafnz() {
        val context = this
        val permessook = AvvioFlottante.permessook(context)
        GestoreLog.scrivilogfnz(
            context,
            "ActivityPrincipale.fluttua",
            "richiesta flottante",
            if (permessook) "OK" else "PERMESSO ASSENTE",
            "canDrawOverlays=$permessook"
        )

        // Any false result from avviafnz shows the permission hint.
        if (AvvioFlottante.avviafnz(context)) {
            // Se la finestra flottante è partita, l'app va subito in secondo piano.
            moveTaskToBack(true)
        } else {
            // Altrimenti si chiede all'utente di concedere il permesso.
            Toast.makeText(
                context,
                "Concedi il permesso 'Mostra sopra altre app' e riprova.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
