/*
 * Checks the header and footer of ActivityPrincipale. The name and the footer version text must be
 * present. Tapping the logo must start an ACTION_VIEW activity for the site address that the test
 * expects.
 */
package it.dortalin.calcolatrice

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// Intestazione (logo che apre il sito, nome) e piede con la versione di assets/app.json.
@RunWith(AndroidJUnit4::class)
class IntestazioneTest {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    @Test
    fun logoApreIlSitoEPiedeMostraLaVersione() {
        regola.onNodeWithText("Calc").assertExists()
        // A substring match, so the surrounding footer text can change without breaking the check.
        regola.onNodeWithText("| v1.0 |", substring = true).assertExists()
        // Il primo elemento toccabile dell'intestazione e' il logo.
        regola.onAllNodes(hasClickAction()).onFirst().performClick()
        // Takes the intent of the first activity started from this activity.
        val avviata = shadowOf(regola.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, avviata.action)
        assertEquals("https://esempio.example", avviata.dataString)
    }
}
