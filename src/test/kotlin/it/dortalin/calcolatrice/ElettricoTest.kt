/*
 * Checks the electrical calculator. Any two of the quantities are entered, and the screen derives
 * the rest. With one value entered, it asks for more.
 */
package it.dortalin.calcolatrice

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Due grandezze elettriche danno le altre due.
@RunWith(AndroidJUnit4::class)
class ElettricoTest {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    @Test
    fun tensioneEResistenzaDannoCorrenteEPotenza() {
        regola.apriconversionefnz("Elettrico")
        regola.onNode(hasSetTextAction() and hasText("Tensione (V)")).performTextInput("12")
        // With only the voltage filled in, no result line is shown yet, only this request.
        regola.onNodeWithText("Servono almeno due valori.").assertExists()
        regola.onNode(hasSetTextAction() and hasText("Resistenza (ohm)")).performTextInput("4")
        // Ohm's law: 12 V / 4 ohm = 3 A. Power is V × I = 12 × 3 = 36 W. The numbers are shown
        // with no decimals.
        regola.onNodeWithText("Corrente: 3 A").assertExists()
        regola.onNodeWithText("Potenza: 36 W").assertExists()
    }
}
