/*
 * Checks the equation and system solvers through two helpers that fix x, or x with y, as the
 * unknowns and pass the same true flag each time. Each test reads the solutions, the notice text
 * and the listed steps of the result. The cases cover linear, quadratic, numerically solved and
 * two-equation inputs.
 */
package it.dortalin.calcolatrice

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Regole dei risolutori di equazioni e di sistemi.
class RisolutoriTest {
    private fun risolvifnz(equazione: String, noti: Map<String, Double> = emptyMap()) =
        RisolutoreEquazioni.risolvifnz(equazione, noti, "x", true)

    @Test
    fun primoGrado() {
        // 2x + 5 = 11 gives 2x = 6, so x = 3.
        val r = risolvifnz("2*x + 5 = 11")
        assertEquals(listOf(3.0), r.soluzioni)
        assertEquals("Equazione di primo grado in x.", r.passaggi[0])
        // The two sides differ by the constant 1 for every x, so there is no solution; 2x = x + x
        // holds for every x.
        assertEquals("Nessuna soluzione.", risolvifnz("x + 1 = x").avviso)
        assertEquals("Ogni valore e' soluzione.", risolvifnz("2*x = x + x").avviso)
        // Known values fill in the other names: 12 = x × 3, so x = 4.
        assertEquals(listOf(4.0), risolvifnz("V = x*h", mapOf("V" to 12.0, "h" to 3.0)).soluzioni)
    }

    @Test
    fun secondoGrado() {
        // The discriminant is 1 + 24 = 25, so x = (−1 ± 5)/2, listed in ascending order.
        assertEquals(listOf(-3.0, 2.0), risolvifnz("x^2 + x - 6 = 0").soluzioni)
        val coincidenti = risolvifnz("x^2 - 4*x + 4 = 0")
        assertEquals(listOf(2.0), coincidenti.soluzioni)
        assertEquals("Due soluzioni coincidenti.", coincidenti.avviso)
        // The discriminant is 4 − 20 = −16, so the roots are −1 ± 2i, reported only in the last
        // step.
        val complesse = risolvifnz("x^2 + 2*x + 5 = 0")
        assertTrue(complesse.soluzioni.isEmpty())
        assertEquals("Nessuna soluzione reale.", complesse.avviso)
        assertEquals("Soluzioni complesse: -1 + 2 i   e   -1 - 2 i", complesse.passaggi.last())
    }

    @Test
    fun soluzioniNumeriche() {
        val cubica = risolvifnz("x^3 = 8")
        assertEquals(1, cubica.soluzioni.size)
        assertEquals(2.0, cubica.soluzioni[0], 1e-9)
        assertTrue(cubica.avviso.startsWith("Soluzioni approssimate"))
        // Una radice che tocca lo zero senza cambiare segno si trova dal minimo.
        assertEquals(1.0, risolvifnz("(x-1)^4 = 0").soluzioni.single(), 1e-3)
        // Con molte radici restano quelle piu' vicine allo zero.
        val seno = risolvifnz("sin(50*x) = 0").soluzioni
        assertTrue(seno.toString(), 0.0 in seno && seno.all { abs(it) < 25 })
        // x^4 + 1 is never below 1, so the numeric search finds nothing.
        assertEquals("Nessuna soluzione reale trovata nell'intervallo esplorato.", risolvifnz("x^4 + 1 = 0").avviso)
        assertEquals("L'equazione deve contenere un segno =", risolvifnz("x + 1").avviso)
    }

    private fun sistemafnz(prima: String, seconda: String) =
        RisolutoreSistema.risolvifnz(prima, seconda, emptyMap(), "x", "y", true)

    @Test
    fun sistemi() {
        assertEquals(listOf(Pair(6.0, 4.0)), sistemafnz("x + y = 10", "x - y = 2").soluzioni)
        assertEquals("Nessuna soluzione.", sistemafnz("x + y = 1", "x + y = 2").avviso)
        assertEquals("Le due equazioni sono equivalenti: infinite soluzioni.", sistemafnz("x + y = 1", "2*x + 2*y = 2").avviso)
        // Substituting y = x − 1 gives 2x² − 2x − 24 = 0, so x = 4 or x = −3, which yields (4, 3)
        // and (−3, −4).
        val curva = sistemafnz("x^2 + y^2 = 25", "x - y = 1")
        val attese = listOf(Pair(-3.0, -4.0), Pair(4.0, 3.0))
        assertEquals(2, curva.soluzioni.size)
        // The solver's order is not fixed by the test, so the pairs are compared after sorting by
        // x.
        for ((attesa, trovata) in attese.zip(curva.soluzioni.sortedBy { it.first })) {
            assertEquals(attesa.first, trovata.first, 1e-6)
            assertEquals(attesa.second, trovata.second, 1e-6)
        }
    }
}
