/*
 * Drives StatoCalcolatrice as the keypad would and reads back the expression, the live preview,
 * the error flag, the history and the memory. It runs under Robolectric because the state is
 * Compose state. The scrivifnz helper maps key labels to the three press methods. The @After step
 * drains the main looper after each test.
 */
package it.dortalin.calcolatrice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// Regole dello stato della calcolatrice dietro ai tasti (lo stato Compose vuole Android).
@RunWith(AndroidJUnit4::class)
class StatoCalcolatriceTest {
    /**
     * JUnit creates a new test instance for each test method, so every test starts from a fresh
     * state.
     */
    private val stato = StatoCalcolatrice()

    // Le scritture dello stato avvisano Compose con un messaggio sul thread principale: va
    // consegnato prima della fine del test, o Compose resta in attesa nei test che seguono.
    @After
    fun consegnafnz() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Operator labels go to premioperatorefnz, "=" goes to calcolafnz, and everything else, digits
     * and the point, goes to premicifrafnz. The label " mod " keeps its spaces.
     */
    private fun scrivifnz(vararg tasti: String) = tasti.forEach {
        when (it) {
            "+", "-", "×", "÷", "^", " mod " -> stato.premioperatorefnz(it)
            "=" -> stato.calcolafnz()
            else -> stato.premicifrafnz(it)
        }
    }

    @Test
    fun anteprimaEParentesiAutomatiche() {
        scrivifnz("2", "+", "3")
        assertEquals("5", stato.risultato)
        stato.premioperatorefnz("×")
        // Un operatore in fondo viene ignorato dall'anteprima.
        assertEquals("5", stato.risultato)
        stato.inserisciparentesifnz(true)
        scrivifnz("4")
        assertEquals("2+3×(4", stato.espressione)
        // The open parenthesis is closed for the preview: 2+3×(4) = 2 + 12 = 14.
        assertEquals("14", stato.risultato)
        stato.azzerafnz()
        scrivifnz("7")
        // A lone number shows no preview.
        assertEquals("", stato.risultato)
        // Un'anteprima impossibile non mostra errori.
        scrivifnz("÷", "0")
        assertEquals("", stato.risultato)
        assertFalse(stato.erroreflag)
    }

    @Test
    fun operatoriSostituitiEPuntiDecimali() {
        scrivifnz("2", "×", "+")
        // A second operator replaces the first one.
        assertEquals("2+", stato.espressione)
        scrivifnz(".", "5", ".")
        // A leading point gets a 0 in front, and a second point in the same number is ignored.
        assertEquals("2+0.5", stato.espressione)
        stato.azzerafnz()
        scrivifnz("+")
        // An expression cannot start with '+'. A leading '-' is allowed and is not replaced by a
        // following '+'.
        assertEquals("", stato.espressione)
        scrivifnz("-", "+")
        assertEquals("-", stato.espressione)
    }

    @Test
    fun ugualeDueVolteEContinuazione() {
        scrivifnz("2", "+", "3", "=")
        assertEquals("5", stato.risultato)
        assertEquals(1, stato.cronologia.size)
        scrivifnz("=")
        // Pressing = again adds no history entry.
        assertEquals(1, stato.cronologia.size)
        // Un operatore continua dal risultato, una cifra ricomincia.
        scrivifnz("×", "2", "=")
        assertEquals("10", stato.risultato)
        // cronologia[0] holds the newest entry.
        assertEquals("5×2", stato.cronologia[0].espressione)
        scrivifnz("7")
        assertEquals("7", stato.espressione)
        stato.azzerafnz()
        scrivifnz("1", "÷", "0", "=")
        assertTrue(stato.erroreflag)
        // On error, the message takes the place of the result while the expression stays for
        // correction.
        assertEquals("Divisione per zero", stato.risultato)
        assertEquals("1÷0", stato.espressione)
    }

    @Test
    fun cambioSegnoECancellazione() {
        scrivifnz("3", "+", "7")
        stato.cambiasegnofnz()
        // A sign change wraps the last number as (-7), and a second press unwraps it.
        assertEquals("3+(-7)", stato.espressione)
        stato.cambiasegnofnz()
        assertEquals("3+7", stato.espressione)
        stato.premioperatorefnz("×")
        stato.cambiasegnofnz()
        // Right after an operator, a sign change opens "(-" for the next number.
        assertEquals("3+7×(-", stato.espressione)
        // La parentesi di una funzione non e' quella del segno: resta.
        stato.azzerafnz()
        stato.inseriscifunzionefnz("sin(")
        scrivifnz("-", "5")
        stato.inserisciparentesifnz(false)
        stato.cambiasegnofnz()
        assertEquals("sin(-5)", stato.espressione)
        stato.azzerafnz()
        scrivifnz("2")
        stato.inseriscifunzionefnz("sin(")
        // A number before a function is joined as is, but before "10^(" a × is inserted.
        assertEquals("2sin(", stato.espressione)
        stato.cancellafnz()
        // One deletion removes the whole function opening "sin(".
        assertEquals("2", stato.espressione)
        stato.inseriscifunzionefnz("10^(")
        assertEquals("2×10^(", stato.espressione)
        stato.cancellafnz()
        stato.cancellafnz()
        assertEquals("2", stato.espressione)
    }

    @Test
    fun memoria() {
        scrivifnz("4", "×", "5")
        stato.memoriafnz("M+")
        stato.memoriafnz("M+")
        assertTrue(stato.memoriaattivaflag)
        stato.azzerafnz()
        scrivifnz("3")
        stato.memoriafnz("MR")
        // Two M+ presses store 20 + 20 = 40, and MR appends 40 with a × after the typed 3.
        assertEquals("3×40", stato.espressione)
        stato.memoriafnz("M-")
        // M- subtracts the current value 3 × 40 = 120, so 40 − 120 = −80.
        assertEquals(-80.0, stato.memoria, 0.0)
        stato.azzerafnz()
        stato.memoriafnz("MR")
        // A negative recalled value is wrapped in parentheses.
        assertEquals("(-80)", stato.espressione)
        stato.memoriafnz("MC")
        assertFalse(stato.memoriaattivaflag)
    }
}
