/*
 * Checks the formula archive screen through the UI. After each action it reads the stored formulas
 * back through its own ArchivioFormule, which works on the application context. The archive starts
 * from the example formulas returned by predefinitefnz, and the last test in the first method
 * restores them. The global glostato is reset on the UI thread before each test, so a result sent
 * with Usa can be checked in glostato.espressione and glostato.scheda. The tests cover creating,
 * deleting with confirmation, duplicating, importing, solving a single equation and a system,
 * reporting missing values, and reading points off the graph.
 */
package it.dortalin.calcolatrice

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Archivio delle formule, risoluzione e grafico.
@RunWith(AndroidJUnit4::class)
class EquazioniTest {
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    /**
     * A separate instance built on the application context. Because the asserts read through it,
     * it sees what the screen saved.
     */
    private val archivio = ArchivioFormule(ApplicationProvider.getApplicationContext<Context>())

    @Before
    fun aprifnz() {
        // glostato is shared across tests, so it is reset first, inside runOnIdle on the main
        // thread.
        regola.runOnIdle { glostato.azzerafnz() }
        regola.toccafnz("Eq/Collezioni")
    }

    /**
     * Several rows can carry the same label, such as Cancella or Calcola. hasClickAction leaves
     * out plain text with that label, and onFirst picks the first button.
     */
    private fun toccascorrendofnz(testo: String) =
        regola.onAllNodes(hasText(testo) and hasClickAction()).onFirst().performScrollTo().performClick()

    /**
     * Matches the label exactly, unlike the substring match used in CoordinateTest.
     */
    private fun campofnz(etichetta: String) = regola.onNode(hasSetTextAction() and hasText(etichetta)).performScrollTo()

    @Test
    fun formuleSiCreanoModificanoDuplicanoECancellano() {
        regola.onNodeWithText("Sistema di esempio").assertExists()
        regola.toccafnz("Nuova")
        // The checks come in order: the missing equation is reported first, then the missing name.
        regola.onNodeWithText("Scrivi l'equazione.").assertExists()
        campofnz("Equazione 1").performTextInput("A = l*h")
        regola.onNodeWithText("Serve un nome per la formula.").assertExists()
        campofnz("Nome (es. Area cilindro)").performTextInput("Rettangolo")
        regola.toccafnz("Salva")
        regola.onNodeWithText("Formula salvata.").assertExists()
        // rigafnz writes name|equation. The import at 196 reads the same format.
        assertEquals("Rettangolo|A = l*h", archivio.elencofnz().last().rigafnz())
        // Le formule proprie si possono cancellare, con conferma.
        toccascorrendofnz("Cancella")
        regola.onNodeWithText("Eliminare la formula \"Rettangolo\"?").assertExists()
        regola.toccafnz("Annulla")
        // Annulla leaves the formula in place as the last entry.
        assertEquals("Rettangolo", archivio.elencofnz().last().nome)
        toccascorrendofnz("Cancella")
        regola.toccafnz("Elimina")
        assertFalse(archivio.elencofnz().any { it.nome == "Rettangolo" })
        toccascorrendofnz("Duplica")
        // The copy carries " copia" after the original name and sits at index 1 of the archive.
        assertEquals("Sfera: volume e raggio copia", archivio.elencofnz()[1].nome)
        // Esporta e importa, poi gli esempi rimettono l'elenco iniziale.
        toccascorrendofnz("Esporta e importa")
        // The text area is replaced with one name|equation line, so the import adds exactly one
        // formula.
        campofnz("Formule").performTextReplacement("Nuova|y = 2*x")
        toccascorrendofnz("Importa")
        regola.onNodeWithText("Formule aggiunte: 1").assertExists()
        toccascorrendofnz("Esempi")
        // Esempi restores the example list by name and order. This drops the copy and the imported
        // formula.
        assertEquals(ArchivioFormule.predefinitefnz().map { it.nome }, archivio.elencofnz().map { it.nome })
    }

    @Test
    fun formulaSiModificaESiRisolve() {
        toccascorrendofnz("Primo grado di esempio")
        regola.toccafnz("Modifica")
        campofnz("Equazione 1").performTextReplacement("2*x + 5 = 13")
        regola.toccafnz("Salva")
        toccascorrendofnz("Primo grado di esempio")
        toccascorrendofnz("Calcola")
        regola.onNodeWithText("x = 4").assertExists()
        // Usa puts the result into glostato.espressione as "4" and sets scheda to 0.
        toccascorrendofnz("Usa")
        assertEquals("4", glostato.espressione)
        assertEquals(0, glostato.scheda)
    }

    @Test
    fun valoreMancanteESistema() {
        toccascorrendofnz("Retta")
        toccascorrendofnz("Calcola")
        // With no values filled in, the message lists the names m, x and q, in that order.
        regola.onNodeWithText("Valori mancanti: m, x, q").assertExists()
        regola.toccafnz("Indietro")
        toccascorrendofnz("Sistema di esempio")
        toccascorrendofnz("Calcola")
        // The example system solves to x = 6 and y = 4, each on its own line.
        regola.onNodeWithText("x = 6").assertExists()
        regola.onNodeWithText("y = 4").assertExists()
    }

    @Test
    fun graficoDellaParabola() {
        toccascorrendofnz("Parabola")
        // With a = 1, b = 0 and c = −4 the curve is y = x² − 4, which crosses the axis at x = ±2.
        campofnz("a").performTextInput("1")
        campofnz("b").performTextInput("0")
        campofnz("c").performTextInput("-4")
        toccascorrendofnz("Grafico")
        // Asse orizzontale x: si traccia y = a*x^2 + b*x + c.
        regola.onAllNodes(hasText("x") and isSelectable()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        val reset = regola.onAllNodes(hasText("Reset vista") and hasClickAction()).onFirst().performScrollTo()
        // The Reset button's bounds locate the graph, which sits directly above the button row.
        val sotto = reset.fetchSemanticsNode().boundsInRoot
        // Il grafico e' alto 220 dp, subito sopra la riga dei bottoni.
        regola.onRoot().performTouchInput { click(Offset(sotto.right, sotto.top - 110.dp.toPx())) }
        // A tapped point shows x and y in one text.
        regola.onNodeWithText("x = ", substring = true).assertTextContains("   y = ", substring = true)
        toccascorrendofnz("+")
        // After the "+" step a point readout is still shown.
        regola.onNodeWithText("x = ", substring = true).assertExists()
        toccascorrendofnz("Reset vista")
        // Reset vista clears the point and brings back the hint.
        regola.onNodeWithText("Tocca il grafico per leggere un punto", substring = true).assertExists()
    }
}
