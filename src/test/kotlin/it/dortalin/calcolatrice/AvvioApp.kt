package it.dortalin.calcolatrice

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Avvio dell'app sotto Robolectric (il comando di avvio del README): apre ActivityPrincipale con
// MiaApplicazione e stampa i testi della schermata principale, dall'alto in basso.
@RunWith(AndroidJUnit4::class)
class AvvioApp {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    private fun testifnz(nodo: SemanticsNode): List<String> =
        (nodo.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            nodo.children.flatMap { testifnz(it) }

    @Test
    fun avviafnz() {
        println("=== Schermata principale ===")
        testifnz(regola.onRoot().fetchSemanticsNode()).forEach { println(it) }
    }
}
