package it.dortalin.calcolatrice

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick

// Tocca l'elemento toccabile con esattamente questo testo (un tasto, un bottone).
fun ComposeTestRule.toccafnz(testo: String): SemanticsNodeInteraction =
    onNode(hasText(testo) and hasClickAction()).performClick()

// Preme in ordine i tasti della calcolatrice.
fun ComposeTestRule.premifnz(vararg tasti: String) = tasti.forEach { toccafnz(it) }
