/*
 * UI test of the Conversioni tab: it resets glostato, then checks converting, swapping units,
 * sending the value to the calculator and the recent-conversions row.
 */
package it.dortalin.calcolatrice

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Conversione di unita', Inverti, Usa nei conti e riga delle ultime conversioni.
@RunWith(AndroidJUnit4::class)
class ConversioniTest {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    @Before
    fun preparafnz() {
        regola.runOnUiThread { glostato.azzerafnz() }
    }

    @Test
    fun convertiInvertiEUsaNeiConti() {
        regola.toccafnz("Conversioni")
        // The default pair shows 0,01 m, with a comma as the decimal separator; Inverti swaps it
        // to 100 cm.
        regola.onNodeWithText("0,01 m").assertExists()
        regola.toccafnz("Inverti")
        regola.onNodeWithText("100 cm").assertExists()
        regola.toccafnz("Usa nei conti")
        // Usa nei conti copies the number, without its unit, into the expression and switches back
        // to tab 0, the calculator.
        assertEquals("100", glostato.espressione)
        assertEquals(0, glostato.scheda)
        regola.onNodeWithText("AC").assertExists()
        // La coppia usata compare fra le ultime conversioni.
        regola.toccafnz("Conversioni")
        // "Lunghezza" now appears twice, the second time as the new recent-conversion entry.
        assertEquals(2, regola.onAllNodesWithText("Lunghezza").fetchSemanticsNodes().size)
    }
}
