package it.dortalin.calcolatrice

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

// Tocca l'elemento toccabile con esattamente questo testo (un tasto, un bottone).
fun ComposeTestRule.toccafnz(testo: String): SemanticsNodeInteraction =
    onNode(hasText(testo) and hasClickAction()).performClick()

// Apre la scheda Conversioni e, scorrendo la riga delle categorie, la categoria indicata.
fun ComposeTestRule.apriconversionefnz(categoria: String) {
    toccafnz("Conversioni")
    onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(categoria))
    toccafnz(categoria)
}

// Preme in ordine i tasti della calcolatrice.
fun ComposeTestRule.premifnz(vararg tasti: String) = tasti.forEach { toccafnz(it) }

// FileProvider tiene in una cache statica le cartelle del primo contesto che vede; Robolectric
// da' a ogni test cartelle nuove, quindi la cache si svuota prima di ogni test che la usa.
fun svuotacachefileproviderfnz() {
    val campo = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    campo.isAccessible = true
    (campo.get(null) as MutableMap<*, *>).clear()
}
