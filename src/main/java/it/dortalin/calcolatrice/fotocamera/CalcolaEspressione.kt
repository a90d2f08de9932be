/*
 * Evaluates an expression with MotoreCalcolo using glostato.gradiflag and reports through one
 * EsitoCalcolo: testo holds either the FormatoNumero.internofnz result or a message, and riuscito
 * is set true only on success.
 */
package it.dortalin.calcolatrice.fotocamera

import it.dortalin.calcolatrice.ErroreCalcolo
import it.dortalin.calcolatrice.FormatoNumero
import it.dortalin.calcolatrice.MotoreCalcolo
import it.dortalin.calcolatrice.glostato

fun calcolaespressionefnz(espressione: String): EsitoCalcolo {
    val calcolo = EsitoCalcolo()

    // Blank input, such as "  ", returns early with a message and riuscito left as created.
    if (espressione.isBlank()) {
        calcolo.testo = "Nessuna espressione da calcolare."
        return calcolo
    }

    return try {
        val risultato = MotoreCalcolo(espressione, glostato.gradiflag).valutafnz()
        calcolo.testo = FormatoNumero.internofnz(risultato)
        calcolo.riuscito = true
        calcolo
    } catch (errore: ErroreCalcolo) {
        calcolo.testo = errore.message ?: "Espressione non valida: controlla i caratteri letti."
        calcolo
    } catch (errore: Exception) {
        calcolo.testo = "Espressione non valida: controlla i caratteri letti."
        calcolo
    }
}
