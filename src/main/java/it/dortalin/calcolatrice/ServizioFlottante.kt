/*
 * Runs the floating calculator as a foreground service that adds a Compose view to the window
 * manager as an application overlay. onCreate marks the service active, posts the notification,
 * and then builds the window from the values saved in Impostazioni. The callbacks passed to
 * FinestraFlottante change the shared LayoutParams and push them to the window through
 * aggiornafnz. onDestroy removes the view and tears down the view-tree owner.
 */
package it.dortalin.calcolatrice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import it.dortalin.calcolatrice.fotocamera.ActivityFotocamera

/**
 * Servizio in primo piano che mostra la calcolatrice in una finestra sopra le altre app
 * (FinestraFlottante), con posizione, dimensione, trasparenza e stato ridotto ricordati.
 */
class ServizioFlottante : Service() {

    companion object {
        // Vero mentre il servizio e' in esecuzione.
        var attivoflag = false
            /**
             * Only the service sets the flag; other code can only read it.
             */
            private set
        private const val canale = "flottante"
        private const val notifica = 1
    }

    /**
     * Installed as the lifecycle, saved-state and view-model owner of the ComposeView, which has
     * no activity to supply them; avviafnz is called before addView and distruggifnz in onDestroy.
     */
    private val proprietario = ProprietarioCiclo()
    private lateinit var impostazioni: Impostazioni
    private lateinit var gestorefinestre: WindowManager
    private lateinit var parametri: WindowManager.LayoutParams
    private var vista: ComposeView? = null
    /**
     * These two are Compose state read inside setContent, so changing them from a callback
     * recomposes the window. The plain size ints below are not state and reach the window only
     * through LayoutParams.
     */
    private var ridottoflag by mutableStateOf(false)
    private var trasparenza by mutableFloatStateOf(1f)
    // Dimensione della finestra aperta, in pixel (quella ridotta e' fissa).
    private var larghezza = 0
    private var altezza = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        attivoflag = true
        impostazioni = Impostazioni(this)
        // Set on every start; in this class only onApri and onChiudi set it back to false.
        impostazioni.ultimoflottanteflag = true
        avviaprimopianofnz()
        mostrafinestrafnz()
        GestoreLog.scrivilogfnz(this, "ServizioFlottante.onCreate", "avvio flottante", "OK")
    }

    // Un servizio avviato con startForegroundService deve passare subito in primo piano.
    private fun avviaprimopianofnz() {
        val nome = getString(R.string.nomeapp)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(canale, nome, NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            notifica,
            Notification.Builder(this, canale).setSmallIcon(R.drawable.icona_tile).setContentTitle(nome).build()
        )
    }

    private fun mostrafinestrafnz() {
        gestorefinestre = getSystemService(WINDOW_SERVICE) as WindowManager
        val densita = resources.displayMetrics.density
        // Finche' non e' stata salvata una dimensione si usa 300 x 480 dp.
        larghezza = impostazioni.larghezza.takeIf { it > 0 } ?: (300 * densita).toInt()
        // Example: at density 2.0 the defaults are 600 x 960 px. A saved value of 0 or below also
        // falls back to the default.
        altezza = impostazioni.altezza.takeIf { it > 0 } ?: (480 * densita).toInt()
        ridottoflag = impostazioni.ridottoflag
        trasparenza = impostazioni.trasparenza
        // FLAG_NOT_FOCUSABLE is on by default, so key input and focus stay with the app
        // underneath; tastierafnz clears it only while typing.
        parametri = WindowManager.LayoutParams(
            larghezza, altezza,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // TOP or START gravity makes x and y offsets from the top-left corner, which is what
            // the drag deltas in onSposta add to.
            gravity = Gravity.TOP or Gravity.START
            x = impostazioni.posizionex
            y = impostazioni.posizioney
        }
        // Applies the saved reduced state before the first addView, so a window saved as reduced
        // opens as the 56 dp icon.
        dimensionifnz()
        val nuova = ComposeView(this).apply {
            setViewTreeLifecycleOwner(proprietario)
            setViewTreeSavedStateRegistryOwner(proprietario)
            setViewTreeViewModelStoreOwner(proprietario)
            setContent {
                TemaApp {
                    // Composables inside the window that read LocalRichiediTastiera get
                    // tastierafnz, the only way they can switch the window's focusability.
                    CompositionLocalProvider(LocalRichiediTastiera provides { tastiera -> tastierafnz(tastiera) }) {
                        // Dragging and resizing change only LayoutParams while the gesture runs;
                        // position and size are saved to Impostazioni only in onFineSposta.
                        // Resizing is clamped to at least 200 x 240 dp (400 x 480 px at density
                        // 2.0). Transparency and the reduced state are saved right away. onApri
                        // and onChiudi clear ultimoflottanteflag before stopSelf, which leads to
                        // onDestroy.
                        FinestraFlottante(
                            glostato,
                            trasparenza,
                            ridottoflag,
                            onSposta = { dx, dy ->
                                parametri.x += dx.toInt()
                                parametri.y += dy.toInt()
                                aggiornafnz()
                            },
                            onFineSposta = {
                                impostazioni.posizionex = parametri.x
                                impostazioni.posizioney = parametri.y
                                impostazioni.larghezza = larghezza
                                impostazioni.altezza = altezza
                            },
                            onRidimensiona = { dx, dy ->
                                larghezza = (larghezza + dx.toInt()).coerceAtLeast((200 * densita).toInt())
                                altezza = (altezza + dy.toInt()).coerceAtLeast((240 * densita).toInt())
                                dimensionifnz()
                                aggiornafnz()
                            },
                            onTrasparenza = {
                                trasparenza = it
                                impostazioni.trasparenza = it
                            },
                            onRiduci = {
                                ridottoflag = !ridottoflag
                                impostazioni.ridottoflag = ridottoflag
                                dimensionifnz()
                                aggiornafnz()
                            },
                            onApri = {
                                impostazioni.ultimoflottanteflag = false
                                startActivity(
                                    Intent(this@ServizioFlottante, ActivityPrincipale::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("daflottante", true)
                                )
                                stopSelf()
                            },
                            onChiudi = {
                                impostazioni.ultimoflottanteflag = false
                                stopSelf()
                            },
                            onFoto = {
                                startActivity(
                                    Intent(this@ServizioFlottante, ActivityFotocamera::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            },
                        )
                    }
                }
            }
        }
        // Started before the view is attached, and paired with distruggifnz in onDestroy.
        proprietario.avviafnz()
        gestorefinestre.addView(nuova, parametri)
        // vista is set only after addView, so aggiornafnz does nothing before this point; that is
        // why dimensionifnz above could change the parameters without calling updateViewLayout.
        vista = nuova
    }

    // Ridotta, la finestra e' l'icona rotonda di 56 dp; aperta, ha la dimensione scelta.
    private fun dimensionifnz() {
        // Example: 56 dp at density 3.0 is 168 px. Only width and height change; the saved
        // position stays the same, so the icon keeps its top-left corner.
        val icona = (56 * resources.displayMetrics.density).toInt()
        parametri.width = if (ridottoflag) icona else larghezza
        parametri.height = if (ridottoflag) icona else altezza
    }

    /**
     * Calls made before the view exists or after onDestroy has cleared vista do nothing.
     */
    private fun aggiornafnz() {
        vista?.let { gestorefinestre.updateViewLayout(it, parametri) }
    }

    // Un campo di testo con il focus rende la finestra attivabile, cosi' la tastiera scrive
    // nella finestra; perso il focus la finestra torna non attivabile.
    private fun tastierafnz(attiva: Boolean) {
        // Only the NOT_FOCUSABLE bit is toggled, so other flags are left as they were; with the
        // default flags, turning it off leaves 0.
        parametri.flags = if (attiva) {
            parametri.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        } else {
            parametri.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        aggiornafnz()
    }

    override fun onDestroy() {
        // The view is removed before the owner is destroyed and before the flag is cleared.
        vista?.let { gestorefinestre.removeView(it) }
        vista = null
        proprietario.distruggifnz()
        attivoflag = false
        GestoreLog.scrivilogfnz(this, "ServizioFlottante.onDestroy", "chiusura flottante", "OK")
        super.onDestroy()
    }
}
