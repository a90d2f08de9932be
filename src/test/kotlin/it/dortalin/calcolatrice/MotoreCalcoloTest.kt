/*
 * Checks MotoreCalcolo directly on the JVM, with no Android runner: precedence, percent, implicit
 * multiplication, variables, factorial, angle units and error messages. calcolafnz builds an
 * engine from the text, a degrees flag and a variable map, then evaluates it. errorefnz expects an
 * ErroreCalcolo and returns its message for exact comparison.
 */
package it.dortalin.calcolatrice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

// Regole del motore di calcolo.
class MotoreCalcoloTest {
    /**
     * Degrees are the default, so trigonometry is in degrees unless gradi is false.
     */
    private fun calcolafnz(testo: String, gradi: Boolean = true, variabili: Map<String, Double> = emptyMap()) =
        MotoreCalcolo(testo, gradi, variabili).valutafnz()

    /**
     * assertThrows returns the thrown exception, so its message can be compared word for word.
     */
    private fun errorefnz(testo: String) = assertThrows(ErroreCalcolo::class.java) { calcolafnz(testo) }.message

    @Test
    fun precedenzeSegniEPotenze() {
        // × binds tighter than +, so 2+3×4 = 14.
        assertEquals(14.0, calcolafnz("2+3×4"), 0.0)
        // The power binds tighter than unary minus, so −2^2 = −(2^2) = −4. The power groups to the
        // right, so 2^3^2 = 2^9 = 512.
        assertEquals(-4.0, calcolafnz("-2^2"), 0.0)
        assertEquals(512.0, calcolafnz("2^3^2"), 0.0)
        assertEquals(0.25, calcolafnz("2^-2"), 0.0)
        assertEquals(2.0, calcolafnz("7 mod 5"), 0.0)
        assertEquals(2.5, calcolafnz("10÷4"), 0.0)
    }

    @Test
    fun percentualeDopoPiuEMeno() {
        // After + or −, % means a share of the left operand: 200 + 20 = 220 and 200 − 20 = 180.
        // After ×, it is a plain hundredth: 200 × 0.1 = 20.
        assertEquals(220.0, calcolafnz("200+10%"), 1e-9)
        assertEquals(180.0, calcolafnz("200-10%"), 1e-9)
        assertEquals(20.0, calcolafnz("200×10%"), 1e-9)
        // Fra parentesi la percentuale non vale per l'operatore esterno.
        assertEquals(200.1, calcolafnz("200+(10%)"), 1e-9)
    }

    @Test
    fun moltiplicazioneImplicitaEVariabili() {
        assertEquals(2 * Math.PI, calcolafnz("2pi"), 1e-12)
        assertEquals(12.0, calcolafnz("3(4)"), 0.0)
        // 1e5 is read as scientific notation. 2e, with nothing after the e, is 2 × Math.E.
        assertEquals(1e5, calcolafnz("1e5"), 0.0)
        assertEquals(2.0 * Math.E, calcolafnz("2e"), 1e-12)
        // xy is read as the longer variable name, not as x times y, so 2 × 15 = 30.
        assertEquals(30.0, calcolafnz("x*xy", variabili = mapOf("x" to 2.0, "xy" to 15.0)), 0.0)
        // Names come back in order of first appearance. pi, e, sin and the 1e5 literal are left
        // out, and x1 counts as one name.
        assertEquals(listOf("V", "r", "h", "x1"), MotoreCalcolo.variabilifnz("V = pi*r^2*h + 1e5*x1 + sin(e)"))
    }

    @Test
    fun fattoriale() {
        assertEquals(120.0, calcolafnz("5!"), 0.0)
        assertEquals(1.0, calcolafnz("0!"), 0.0)
        // 170! is the largest factorial a Double holds. 171! overflows and is rejected, as are
        // non-integers and negatives.
        assertEquals(7.257415615307994e306, calcolafnz("170!"), 1e294)
        assertEquals("Fattoriale non valido", errorefnz("171!"))
        assertEquals("Fattoriale non valido", errorefnz("2.5!"))
        assertEquals("Fattoriale non valido", errorefnz("(-1)!"))
    }

    @Test
    fun gradiERadianti() {
        assertEquals(0.5, calcolafnz("sin(30)"), 1e-12)
        // The delta is 0.0, so sin(180) in degrees must be exactly zero, while Math.sin(Math.PI)
        // is about 1.2e-16.
        assertEquals(0.0, calcolafnz("sin(180)"), 0.0)
        assertEquals(90.0, calcolafnz("asin(1)"), 1e-12)
        assertEquals(1.0, calcolafnz("sin(pi/2)", gradi = false), 1e-12)
        assertEquals(Math.PI / 4, calcolafnz("atan(1)", gradi = false), 1e-12)
        // tan(90) in degrees raises an error instead of returning a huge value.
        assertEquals("Tangente non definita", errorefnz("tan(90)"))
    }

    @Test
    fun messaggiDErrore() {
        // Each domain error carries its own message. Unclosed parentheses, stray tokens, bad
        // numbers and overflow each have one too.
        assertEquals("Divisione per zero", errorefnz("1/0"))
        assertEquals("Modulo per zero", errorefnz("5 mod 0"))
        assertEquals("Radice di numero negativo", errorefnz("sqrt(-4)"))
        assertEquals("Logaritmo non definito", errorefnz("ln(0)"))
        assertEquals("Logaritmo non definito", errorefnz("log(-1)"))
        assertEquals("Valore fuori dominio", errorefnz("acos(2)"))
        assertEquals("Parentesi non chiusa", errorefnz("(2+3"))
        assertEquals("Espressione non valida", errorefnz("2)"))
        assertEquals("Espressione non valida", errorefnz("foo"))
        assertEquals("Funzione non valida", errorefnz("sqrt 4"))
        assertEquals("Numero non valido", errorefnz("1.2.3"))
        // 10^400 is past the Double range, so the result is rejected as not valid.
        assertEquals("Risultato non valido", errorefnz("10^400"))
    }
}
