/*
 * Checks reading an expression from a camera photo, both in ActivityPrincipale and in
 * ActivityFotocamera opened on its own. The @Before step grants CAMERA and resets glostato to the
 * first tab. Before each Leggi, sensorefnz points the system property fotocamera.immagine at a
 * file, and that file decides what the capture yields. leggifnz presses Leggi and waits up to 15
 * seconds for the expected text. The rule is empty, so each test launches its activity with
 * ActivityScenario, and use closes it.
 */
package it.dortalin.calcolatrice

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.dortalin.calcolatrice.fotocamera.ActivityFotocamera
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// Espressione letta dalla fotocamera (stand-in con una foto su file, OCR con Tesseract).
@RunWith(AndroidJUnit4::class)
class FotocameraTest {
    @get:Rule
    val regola = createEmptyComposeRule()

    @Before
    fun preparafnz() {
        val applicazione: Application = ApplicationProvider.getApplicationContext()
        // Granted up front so the camera opens without a permission request.
        shadowOf(applicazione).grantPermissions(Manifest.permission.CAMERA)
        regola.runOnIdle {
            glostato.azzerafnz()
            glostato.scheda = 0
        }
    }

    /**
     * absolutePath fixes the path against the current working directory before the camera code
     * reads it.
     */
    private fun sensorefnz(nome: String) =
        System.setProperty("fotocamera.immagine", File("src/test/resources/immagini/$nome").absolutePath)

    private fun leggifnz(attesa: String) {
        regola.toccafnz("Leggi")
        // onAllNodes returns an empty list while the text is missing, so the poll keeps going
        // instead of failing.
        regola.waitUntil(15_000) { regola.onAllNodesWithText(attesa).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun fotoDiUnEspressioneVaNelDisplay() {
        ActivityScenario.launch(ActivityPrincipale::class.java).use { leggiedisplayfnz() }
    }

    private fun leggiedisplayfnz() {
        // A missing file makes the capture fail. A blank image gives no text, and the expression
        // image is read into the editable field.
        sensorefnz("mancante.png")
        regola.toccafnz("Foto")
        leggifnz("Scatto non riuscito. Riprova.")
        sensorefnz("vuota.png")
        leggifnz("Nessun testo riconosciuto. Avvicinati e riprova.")
        sensorefnz("espressione.png")
        leggifnz("Calcola")
        val campo = regola.onNode(hasSetTextAction())
        campo.assert(hasText("12+3*4"))
        // Un'espressione che non si calcola mostra l'errore; Riprova torna alla fotocamera.
        campo.performTextReplacement("5/0")
        regola.toccafnz("Calcola")
        regola.onNodeWithText("Divisione per zero").assertExists()
        // Riprova goes back to the camera, and the property still points at the expression image.
        regola.toccafnz("Riprova")
        leggifnz("Calcola")
        regola.toccafnz("Calcola")
        // 12+3*4 = 12 + 12 = 24. Calcola writes the result into glostato.espressione.
        assertEquals("24", glostato.espressione)
    }

    @Test
    fun fotocameraDallaFinestraFlottanteScriveInGlostato() {
        sensorefnz("espressione.png")
        ActivityScenario.launch(ActivityFotocamera::class.java).use { scenario ->
            leggifnz("Calcola")
            regola.toccafnz("Calcola")
            assertEquals("24", glostato.espressione)
            // After Calcola, the activity launched on its own is finishing.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
