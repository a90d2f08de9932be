package it.dortalin.calcolatrice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Avvio/stop della calcolatrice fluttuante sopra le altre app, previo permesso "sopra le app". */
object AvvioFlottante {

    fun permessook(contesto: Context): Boolean = Settings.canDrawOverlays(contesto)

    /** Intent per aprire la schermata di sistema "consenti a mostrare sopra le altre app". */
    fun intentpermessofnz(contesto: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${contesto.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun richiedipermessofnz(contesto: Context) {
        // The NEW_TASK flag lets this start from a non-Activity context such as a service.
        contesto.startActivity(intentpermessofnz(contesto))
    }

    /** Avvia la fluttuante. Se manca il permesso, porta l'utente a concederlo. */
    fun avviafnz(contesto: Context): Boolean {
        // Without the overlay permission this opens the system screen and returns false instead of
        // starting the service.
        if (!permessook(contesto)) {
            richiedipermessofnz(contesto)
            return false
        }
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        contesto.startForegroundService(Intent(contesto, ServizioFlottante::class.java))
        return true
    }

    fun fermafnz(contesto: Context) {
        contesto.stopService(Intent(contesto, ServizioFlottante::class.java))
    }
}
