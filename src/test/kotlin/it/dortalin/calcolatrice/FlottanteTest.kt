/*
 * Checks the floating calculator run by ServizioFlottante. Robolectric builds the service, and
 * createEmptyComposeRule reaches the content the service adds to its window, since there is no
 * activity. A separate Impostazioni on the application context reads the values the service saves:
 * position, width, minimized state and last-floating flag. The @Before step resets glostato and
 * sets scheda to 0, so key presses land in the calculator. Each service test ends by destroying
 * its controller. The last test goes through ActivityPrincipale for autostart and for the missing
 * overlay permission.
 */
package it.dortalin.calcolatrice

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

// La calcolatrice flottante sopra le altre app.
@RunWith(AndroidJUnit4::class)
class FlottanteTest {
    /**
     * Has no activity of its own. It finds whatever Compose content is on screen, including the
     * service's window.
     */
    @get:Rule
    val regola = createEmptyComposeRule()

    private val applicazione: Application = ApplicationProvider.getApplicationContext()
    private val impostazioni = Impostazioni(applicazione)

    /**
     * Runs on the main thread through runOnIdle, because glostato is shared with the service.
     */
    @Before
    fun preparafnz() {
        regola.runOnIdle {
            glostato.azzerafnz()
            glostato.scheda = 0
        }
    }

    /**
     * Runs create and then startCommand with flags 0 and startId 0. The returned controller gives
     * the service and destroys it at the end of a test.
     */
    private fun avviaserviziofnz() = Robolectric.buildService(ServizioFlottante::class.java).create().startCommand(0, 0)

    @Test
    fun finestraFlottanteCalcolaSiSpostaERiapreLApp() {
        // Overlay permission is granted first so the service shows its window. The denied path is
        // tested in avvioAutomaticoEPermessoMancante.
        ShadowSettings.setCanDrawOverlays(true)
        val controllore = avviaserviziofnz()
        val servizio = controllore.get()
        assertTrue(ServizioFlottante.attivoflag)
        assertTrue(impostazioni.ultimoflottanteflag)
        regola.toccafnz("7")
        regola.toccafnz("+")
        assertEquals("7+", glostato.espressione)
        // Trascinando la barra del titolo la posizione si salva.
        regola.onNodeWithText("AbacoFlottante").performTouchInput { swipe(center, center + androidx.compose.ui.geometry.Offset(60f, 80f)) }
        assertNotEquals(40, impostazioni.posizionex)
        assertNotEquals(200, impostazioni.posizioney)
        assertTrue(impostazioni.larghezza > 0)
        // App starts ActivityPrincipale with daflottante set to true, stops the service itself and
        // clears ultimoflottanteflag.
        regola.toccafnz("App")
        val aperta = shadowOf(applicazione).nextStartedActivity
        assertEquals(ActivityPrincipale::class.java.name, aperta.component!!.className)
        assertTrue(aperta.getBooleanExtra("daflottante", false))
        assertTrue(shadowOf(servizio).isStoppedBySelf)
        assertFalse(impostazioni.ultimoflottanteflag)
        controllore.destroy()
    }

    @Test
    fun tastieraRiduzioneEChiusura() {
        ShadowSettings.setCanDrawOverlays(true)
        val controllore = avviaserviziofnz()
        // Un campo di testo con il focus rende la finestra attivabile dalla tastiera.
        val finestra = Shadow.extract<ShadowWindowManagerImpl>(controllore.get().getSystemService(Context.WINDOW_SERVICE)).views.single()
        // A lambda, so each call reads the layoutParams as they are at that moment, after any
        // update.
        val parametri = { finestra.layoutParams as WindowManager.LayoutParams }
        assertTrue(parametri().flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        regola.toccafnz("Conversioni")
        regola.onNode(hasSetTextAction()).performClick()
        assertEquals(0, parametri().flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Riduci (il primo tasto-icona della barra) lascia l'icona rotonda, che al tocco riapre.
        regola.onAllNodes(hasClickAction())[2].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(impostazioni.ridottoflag)
        // The round icon shows "123", and tapping it brings the window back from minimized.
        regola.onNodeWithText("123").performClick()
        assertFalse(impostazioni.ridottoflag)
        // Il secondo tasto-icona della barra e' la croce di chiusura.
        regola.onAllNodes(hasClickAction())[3].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(shadowOf(controllore.get()).isStoppedBySelf)
        assertFalse(impostazioni.ultimoflottanteflag)
        controllore.destroy()
        assertFalse(ServizioFlottante.attivoflag)
    }

    @Test
    fun avvioAutomaticoEPermessoMancante() {
        ShadowSettings.setCanDrawOverlays(true)
        // With autostart on and the permission granted, launching ActivityPrincipale starts the
        // service and moves the task to the back.
        impostazioni.avvioflottanteflag = true
        ActivityScenario.launch(ActivityPrincipale::class.java).use {
            assertEquals(ServizioFlottante::class.java.name, shadowOf(applicazione).nextStartedService.component!!.className)
            it.onActivity { attivita -> assertTrue(shadowOf(attivita).isTaskMovedToBack) }
        }
        impostazioni.avvioflottanteflag = false
        // Without the permission, Fluttua shows a toast and opens the overlay permission settings.
        ShadowSettings.setCanDrawOverlays(false)
        ActivityScenario.launch(ActivityPrincipale::class.java).use {
            regola.toccafnz("Fluttua")
            assertEquals("Concedi il permesso 'Mostra sopra altre app' e riprova.", ShadowToast.getTextOfLatestToast())
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(applicazione).nextStartedActivity.action)
        }
    }
}
