/*
 * Compose UI tests on ActivityPrincipale that press keypad keys by label and check both the text
 * on screen and the shared glostato.
 */
package it.dortalin.calcolatrice

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Tastiera, display, errori, Sci e cronologia dalla schermata principale.
@RunWith(AndroidJUnit4::class)
class CalcolatriceTest {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    @Before
    fun azzerafnz() {
        // glostato outlives a single test, so before each test it is reset on the UI thread: input
        // cleared, history emptied, Sci off, first tab selected.
        regola.runOnUiThread {
            glostato.azzerafnz()
            glostato.cronologia.clear()
            glostato.avanzatoflag = false
            glostato.scheda = 0
        }
    }

    @Test
    fun tastiCalcolanoEMostranoErrori() {
        // × and ÷ are written as Unicode escapes because they are the keypad labels. 7×6 shows 42,
        // and 1÷0 shows the division-by-zero text.
        regola.premifnz("7", "\u00D7", "6", "=")
        regola.onNodeWithText("42").assertExists()
        regola.premifnz("AC", "1", "\u00F7", "0", "=")
        regola.onNodeWithText("Divisione per zero").assertExists()
        // Sci reveals the sin key, and 2nd switches it to asin.
        regola.premifnz("AC", "Sci")
        regola.onNodeWithText("sin").assertExists()
        regola.premifnz("2nd")
        regola.onNodeWithText("asin").assertExists()
    }

    @Test
    fun cronologiaRiusaIRisultati() {
        regola.premifnz("2", "+", "3", "=", "4", "\u00D7", "5", "=", "Cron")
        regola.onNodeWithText("2+3").assertExists()
        regola.onNodeWithText("4\u00D75").assertExists()
        // La voce piu' recente e' in cima: 4×5 viene prima di 2+3.
        val alto45 = regola.onNodeWithText("4\u00D75").fetchSemanticsNode().boundsInRoot.top
        val alto23 = regola.onNodeWithText("2+3").fetchSemanticsNode().boundsInRoot.top
        assert(alto45 < alto23)
        // L'espressione torna nell'input da modificare; il risultato si aggiunge all'input.
        regola.toccafnz("2+3")
        // Tapping a history entry restores both the expression and its result and closes the
        // history panel.
        assertEquals("2+3", glostato.espressione)
        assertEquals("5", glostato.risultato)
        regola.onNodeWithText("Cronologia").assertDoesNotExist()
        regola.premifnz("AC", "4", "+", "Cron")
        // Result entries are labeled "= 20", and tapping one appends the value to the current
        // input, here after "4+".
        regola.toccafnz("= 20")
        assertEquals("4+20", glostato.espressione)
        regola.premifnz("Cron", "Pulisci")
        regola.onNodeWithText("Nessun calcolo.").assertExists()
    }
}
