/*
 * Checks the settings sheet, the permission list, the help sections and the diagnostic log, all in
 * ActivityPrincipale. Each saved value is checked through a separate Impostazioni or GestoreLog on
 * the application context. The log test drives a chain of long presses on the footer with the test
 * clock: first log on, then the save dialog, then the save dialog again. Sharing is checked
 * through the chooser intent. Saving to a folder is done by answering the folder picker with a
 * tree uri of the CartellaProva provider registered in the test. The test ends by calling the
 * default uncaught exception handler directly and finding its message in the log file.
 */
package it.dortalin.calcolatrice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

// Impostazioni, permessi, guida e log di diagnostica.
@RunWith(AndroidJUnit4::class)
class ImpostazioniTest {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    private val applicazione: Application = ApplicationProvider.getApplicationContext()

    // L'ingranaggio e' il secondo elemento toccabile dell'intestazione, dopo il logo.
    private fun apriimpostazionifnz() {
        // Sends the click through semantics, so the node does not have to be hit by touch.
        regola.onAllNodes(hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun impostazioniSalvanoEOrdinanoLeConversioni() {
        // Built on the application context, so it reads the values the screen writes.
        val impostazioni = Impostazioni(applicazione)
        apriimpostazionifnz()
        regola.toccafnz("Finestra flottante")
        // The first slider is set to 0.5 directly through SetProgress, and trasparenza must come
        // back within 0.01.
        regola.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(0.5f, impostazioni.trasparenza, 0.01f)
        val interruttori = regola.onAllNodes(isToggleable())
        // Turning on the second switch also clears avvioflottanteflag, so the two options never
        // stay on together.
        interruttori[0].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(impostazioni.avvioflottanteflag)
        interruttori[1].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(impostazioni.ricordastatoflag)
        assertFalse(impostazioni.avvioflottanteflag)
        // "su" sulla seconda voce la porta in testa.
        regola.toccafnz("Ordine conversioni")
        regola.onAllNodesWithText("su")[0].performSemanticsAction(SemanticsActions.OnClick)
        // ordineconversioni is a semicolon-separated list, and the moved entry now comes first.
        assertTrue(impostazioni.ordineconversioni.startsWith("Massa e peso;Lunghezza;"))
        regola.toccafnz("Chiudi")
        regola.toccafnz("Conversioni")
        // The tabs sit in a row, so a smaller left edge means Massa e peso is placed before
        // Lunghezza.
        val massa = regola.onNodeWithText("Massa e peso").fetchSemanticsNode().boundsInRoot.left
        val lunghezza = regola.onNodeWithText("Lunghezza").fetchSemanticsNode().boundsInRoot.left
        assertTrue(massa < lunghezza)
    }

    @Test
    fun permessiMancantiSiVedonoESiRicontrollano() {
        // With Robolectric defaults the overlay is not allowed and CAMERA is not granted. That is
        // why the notice shows and two rows are red.
        val avviso = "Alcuni permessi consigliati non sono attivi. Tocca per sistemarli."
        regola.toccafnz(avviso)
        regola.onNodeWithText("Mostra sopra altre app").assertExists()
        assertEquals(2, regola.onAllNodesWithContentDescription("rosso").fetchSemanticsNodes().size)
        // Una riga rossa avvia la concessione: la schermata di sistema della sovrapposizione.
        regola.toccafnz("Mostra sopra altre app")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(applicazione).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(applicazione).grantPermissions(Manifest.permission.CAMERA)
        // Stepping down to STARTED and back to RESUMED runs onPause and onResume. The list is
        // checked again on resume, and both rows turn green.
        regola.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        regola.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        regola.waitForIdle()
        assertEquals(2, regola.onAllNodesWithContentDescription("verde").fetchSemanticsNodes().size)
        regola.toccafnz("Chiudi")
        regola.onNodeWithText(avviso).assertDoesNotExist()
    }

    @Test
    fun guidaApreUnaSezioneAllaVolta() {
        // Opening a second section closes the first, so only one section's text exists at a time.
        regola.toccafnz("?")
        regola.toccafnz("Calcolatrice")
        regola.onNodeWithText("La tastiera della prima scheda", substring = true).assertExists()
        regola.toccafnz("Conversioni")
        regola.onNodeWithText("La tastiera della prima scheda", substring = true).assertDoesNotExist()
        regola.onNodeWithText("La scheda Conversioni", substring = true).assertExists()
        regola.toccafnz("Chiudi")
        regola.onNodeWithText("Fluttua").assertExists()
    }

    /**
     * The press is held for 5200 ms of the test's main clock, which is advanced by hand, so no
     * real time passes.
     */
    private fun pressioneprolungatafnz() {
        val piede = regola.onNodeWithText("Analyst: Mario Esempio", substring = true)
        piede.performTouchInput { down(center) }
        regola.mainClock.advanceTimeBy(5200)
        piede.performTouchInput { up() }
    }

    @Test
    fun logDiagnosticaSiAttivaSiCondivideESiSalva() {
        // Empties the provider cache and deletes the log file, so the content checks start from
        // nothing.
        svuotacachefileproviderfnz()
        val file = File(applicazione.filesDir, "log_nasosancalc.json")
        file.delete()
        apriimpostazionifnz()
        // Un dito che esce dal piede prima di alzarsi non e' una pressione prolungata.
        regola.onNodeWithText("Analyst: Mario Esempio", substring = true)
            .performTouchInput { down(center); moveBy(Offset(0f, -3f * height)); up() }
        // The gesture above left the footer before the finger lifted, so logging is still off.
        assertFalse(GestoreLog.logattivofnz(applicazione))
        pressioneprolungatafnz()
        // The first long press turns logging on and writes "attiva log debug" into the file.
        assertTrue(GestoreLog.logattivofnz(applicazione))
        assertTrue(file.readText().contains("attiva log debug"))
        pressioneprolungatafnz()
        // With logging on, a long press opens the save dialog instead.
        regola.onNodeWithText("Salvataggio log").assertExists()
        regola.toccafnz("Condividi")
        val scelta = shadowOf(applicazione).nextStartedActivity
        // Sharing wraps the send intent in a chooser. The stream uri comes from the app's file
        // provider authority.
        assertEquals(Intent.ACTION_CHOOSER, scelta.action)
        @Suppress("DEPRECATION")
        val inviato = scelta.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = inviato.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("it.dortalin.calcolatrice.fileprovider", uri.authority)
        // Salva su cartella: il test fa la parte del selettore di sistema e del fornitore di documenti.
        CartellaProva.radice = createTempDirectory().toFile()
        // Registers CartellaProva under the authority prova.documenti, guarded by
        // MANAGE_DOCUMENTS, with its files under a temporary directory.
        val informazioni = ProviderInfo().apply {
            authority = "prova.documenti"
            exported = true
            grantUriPermissions = true
            readPermission = "android.permission.MANAGE_DOCUMENTS"
            writePermission = "android.permission.MANAGE_DOCUMENTS"
        }
        Robolectric.buildContentProvider(CartellaProva::class.java).create(informazioni)
        // A third long press opens the save dialog again, since logging is still on.
        pressioneprolungatafnz()
        regola.toccafnz("Salva su cartella...")
        val attivita = shadowOf(regola.activity)
        val selettore = attivita.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, selettore.intent.action)
        // The tree uri with document id radice is returned as the picker's result data.
        // waitForIdle lets the copy finish before the check.
        val cartella = DocumentsContract.buildTreeDocumentUri("prova.documenti", "radice")
        attivita.receiveResult(selettore.intent, Activity.RESULT_OK, Intent().setData(cartella))
        regola.waitForIdle()
        assertTrue(File(CartellaProva.radice, "log_nasosancalc.json").readText().contains("attiva log debug"))
        // Il file riparte dall'esito del salvataggio.
        assertFalse(file.readText().contains("attiva log debug"))
        // Il gestore installato da MiaApplicazione registra le eccezioni non gestite.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("guasto di prova"))
        // Calling the handler directly does not stop the thread, and the exception message still
        // ends up in the log file.
        assertTrue(file.readText().contains("guasto di prova"))
    }
}
