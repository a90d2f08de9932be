/*
 * Runs the currency conversion end to end under Robolectric against a local ServerCambi, which
 * serves the rates file as reference-rate XML stamped with today's date. Before each test the
 * saved rates are cleared and the valute.indirizzo property points at the server. The first test
 * converts through the UI and then checks that a new Valute falls back to the stored rates. The
 * second checks that with neither a server nor stored rates only a notice is shown.
 */
package it.dortalin.calcolatrice

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bce.ServerCambi
import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// Cambi BCE dal server sostitutivo su 127.0.0.1, conversione, cambi salvati, nessuna rete.
@RunWith(AndroidJUnit4::class)
class ValuteTest {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    private val contesto: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: ServerCambi

    @Before
    fun avviafnz() {
        // La scheda Conversioni si ricrea dopo, con l'indirizzo del server sostitutivo.
        regola.toccafnz("Calcolatrice")
        // commit writes synchronously, so no rates saved by an earlier test survive.
        contesto.getSharedPreferences("valute", Context.MODE_PRIVATE).edit().clear().commit()
        // Port 0 lets the system pick a free port, which is read back with porta().
        server = ServerCambi(0, Path.of("stubs/server/bce/cambi.txt"))
        System.setProperty("valute.indirizzo", "http://127.0.0.1:${server.porta()}/")
    }

    @After
    fun fermafnz() = server.ferma()

    // Fa girare il thread principale finche' l'aggiornamento in corso non e' finito.
    private fun attendifnz(valute: Valute) {
        // At most 200 rounds of about 20 ms each, roughly four seconds; after that it returns
        // silently and the next assertion fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // While the message starts with "Aggiornamento", the update is still running.
            if (!valute.messaggio.startsWith("Aggiornamento")) return
            Thread.sleep(20)
        }
    }

    @Test
    fun cambiScaricatiConvertitiESalvati() {
        regola.apriconversionefnz("Valute")
        // The server stamps the rates with LocalDate.now(), so the expected header uses the same
        // day in dd/MM/yyyy.
        val data = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        // The download runs off the main thread, so this polls for up to ten seconds.
        regola.waitUntil(10_000) {
            regola.onAllNodesWithText("Cambi di riferimento BCE del $data").fetchSemanticsNodes().isNotEmpty()
        }
        regola.onNode(hasSetTextAction()).performTextReplacement("100")
        regola.toccafnz("A: EUR - Euro")
        regola.toccafnz("USD - Dollaro USA")
        // 100 EUR × 1.0812 = 108.12 USD, shown with a decimal comma.
        regola.onNodeWithText("108,12 USD").assertExists()
        regola.toccafnz("Da: EUR - Euro")
        regola.toccafnz("USD - Dollaro USA")
        regola.toccafnz("A: USD - Dollaro USA")
        // The list is long, so JPY is scrolled into view, and requiring a click action picks the
        // list entry rather than other matching text.
        regola.onNode(hasText("JPY - Yen") and hasClickAction()).performScrollTo().performClick()
        // 100 USD = 100 / 1,0812 EUR = 100 / 1,0812 x 161,25 JPY.
        regola.onNodeWithText("14\u00a0913,984\u00a046 JPY").assertExists()

        // Senza server una nuova Valute usa i cambi salvati.
        server.ferma()
        val valute = Valute(contesto)
        // The rates stored by the first download are loaded at construction, before any update.
        assertEquals("Cambi di riferimento BCE del $data", valute.messaggio)
        valute.aggiornafnz()
        attendifnz(valute)
        assertEquals("Cambi di riferimento BCE del $data (aggiornamento non riuscito)", valute.messaggio)
        // The factor stored for USD is euros per dollar, 1 / 1.0812.
        assertEquals(1 / 1.0812, valute.categoriafnz().unita.first { it.sigla == "USD" }.fattore, 1e-12)
    }

    @Test
    fun senzaReteNeCambiSalvati() {
        server.ferma()
        val valute = Valute(contesto)
        valute.aggiornafnz()
        attendifnz(valute)
        // The saved rates were cleared in avviafnz and no server answers, so there is nothing to
        // fall back on.
        assertEquals("Cambi non disponibili: controlla la connessione.", valute.messaggio)
    }
}
