package it.dortalin.calcolatrice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Stato della calcolatrice: l'espressione sullo schermo, il risultato, la memoria,
// la cronologia e i metodi che rispondono ai tasti premuti.
class StatoCalcolatrice {
    var espressione by mutableStateOf("")
    var risultato by mutableStateOf("")
    var erroreflag by mutableStateOf(false)
    var gradiflag by mutableStateOf(true)
    var secondoflag by mutableStateOf(false)
    var avanzatoflag by mutableStateOf(false)
    var memoria by mutableDoubleStateOf(0.0)
    var memoriaattivaflag by mutableStateOf(false)
    var scheda by mutableIntStateOf(0)
    val cronologia = mutableStateListOf<VoceCronologia>()

    // Dopo "=" l'espressione e' finita e il risultato sta in "ultimointerno":
    // un operatore continua dal risultato, una cifra ricomincia da capo.
    var dopougualeflag by mutableStateOf(false)
        private set
    private var ultimointerno: String = ""

    // Gettoni che la cancellazione toglie interi.
    private val gettoni = listOf(
        "asin(", "acos(", "atan(", "sqrt(", "cbrt(",
        "sin(", "cos(", "tan(", "log(", "abs(", "ln(", "e^(", "10^(",
        " mod ", "pi"
    )

    // Valuta l'espressione col motore. Prima toglie un operatore o un "mod" rimasto
    // in fondo e chiude le parentesi aperte, cosi' si ottiene un risultato anche da
    // un'espressione incompleta. Se resta vuota lancia ErroreCalcolo.
    @Throws(ErroreCalcolo::class)
    fun valutafnz(testo: String): Double {
        // Togli un operatore o un "mod" lasciato in fondo.
        var fine = testo.replace(Regex("\\s*mod\\s*$"), "")
        // Strips any trailing run of operators and spaces, so "2+3×" is evaluated as "2+3". The
        // "*" and "/" characters are stripped here too.
        fine = fine.replace(Regex("[+\\-\u00D7\u00F7^*/\\s]+$"), "")
        // This is reached when nothing but operators was typed, such as "×" alone, which strips
        // down to empty.
        if (fine.isEmpty() || fine == "-") throw ErroreCalcolo("Espressione vuota")
        // Chiudi automaticamente le parentesi lasciate aperte, cosi' il risultato
        // appare anche mentre stai ancora scrivendo.
        val aperte = fine.count { it == '(' }
        val chiuse = fine.count { it == ')' }
        // This compares counts only, not positions. "sin(3" becomes "sin(3)" and "((2" becomes
        // "((2))". Surplus ")" are neither added nor removed.
        if (aperte > chiuse) fine += ")".repeat(aperte - chiuse)
        return MotoreCalcolo(fine, gradiflag).valutafnz()
    }

    // Ad ogni tasto: valuta se dare l'anteprima e mostra
    // subito il risultato ad ogni pressione. Se l'espressione e' instabile o
    // sbagliata non mostra nulla invece di un errore; l'errore vero compare
    // solo quando premi "=".
    fun aggiornaanteprimafnz() {
        // Both are cleared before the early returns, so a lone number or an empty expression
        // leaves no stale preview or error.
        erroreflag = false
        risultato = ""
        if (espressione.isEmpty()) return
        // Numero solitario: l'anteprima ripeterebbe lo stesso numero, inutile.
        if (soloregex.matches(espressione)) return
        risultato = try {
            // Any exception, ErroreCalcolo included, ends up as an empty preview below.
            FormatoNumero.internofnz(valutafnz(espressione))
        } catch (e: Exception) {
            "" // espressione troppo instabile: niente anteprima, niente errore
        }
    }

    // Se dopo un "=" premo una cifra, ricomincio da un'espressione vuota.
    private fun ripartifnz() {
        if (dopougualeflag) {
            espressione = ""
            dopougualeflag = false
        }
    }

    // Se dopo un "=" premo un operatore, continuo col numero appena calcolato:
    // diventa il primo argomento della nuova operazione. Es. 2+3 = 5, poi ×2 = 10.
    private fun continuafnz() {
        if (dopougualeflag) {
            // ultimointerno is the formatted result string saved by calcolafnz.
            espressione = ultimointerno
            dopougualeflag = false
        }
    }

    /**
     * This also matches "-", "." and "1e5", so "=" on any of them does nothing.
     */
    private val soloregex = Regex("^-?[0-9.]*(e[+-]?[0-9]+)?$")  // espressione fatta di un solo numero

    private fun ultimocarattere(): Char = if (espressione.isEmpty()) '\u0000' else espressione.last()

    // Cifra (o "." per il decimale). Non permette due punti nello stesso numero.
    fun premicifrafnz(c: String) {
        ripartifnz()
        if (c == ".") {
            // This is the trailing run of digits and dots. After "2+" it is empty, so "." yields
            // "2+0.".
            val numcorrente = Regex("[0-9.]*$").find(espressione)?.value ?: ""
            if (numcorrente.contains('.')) return
            if (numcorrente.isEmpty()) espressione += "0"  // ".5" diventa "0.5"
        }
        espressione += c
        aggiornaanteprimafnz()
    }

    // Operatore: se l'ultimo carattere e' gia' un operatore lo sostituisce,
    // evitando espressioni tipo "2+×3".
    fun premioperatorefnz(op: String) {
        continuafnz()
        if (espressione.isEmpty()) {
            // On an empty expression only "-" starts a negative number. Other operators are
            // dropped, but the preview is still refreshed.
            if (op == "-") espressione = "-"
            aggiornaanteprimafnz()
            return
        }
        // A lone "-" accepts no operator, so it is never replaced by "+" or "×".
        if (espressione == "-") return
        // Se l'espressione finisce con "mod" (operatore lasciato a meta'), non posso
        // appendere un altro operatore dopo: prima lo tolgo.
        if (espressione.endsWith(" mod ")) espressione = espressione.dropLast(5)
        val ultimo = ultimocarattere()
        // dopo "(" solo "-" ha senso (numero negativo); gli altri si scartano
        if (ultimo == '(') {
            if (op == "-") espressione += "-"
        } else {
            // Only one trailing character is replaced, so "2×" then "+" gives "2+".
            espressione = if (ultimo in "+-\u00D7\u00F7^") {
                espressione.dropLast(1) + op  // sostituisce l'operatore precedente
            } else {
                espressione + op
            }
        }
        aggiornaanteprimafnz()
    }

    // Inserisce una funzione (il gettone contiene gia' la parentesi aperta).
fun inseriscifunzionefnz(gettone: String) {
        if (dopougualeflag) {
            // dopo "=" la funzione racchiude il risultato: 8 poi sin diventa sin(8)
            espressione = gettone + ultimointerno + ")"
            dopougualeflag = false
        } else {
            val ultimo = ultimocarattere()
            // gettone che inizia con una cifra (es. 10^() dopo un numero: aggiungo il × in mezzo
            if (gettone[0].isDigit() && (ultimo.isDigit() || ultimo == '.')) espressione += "\u00D7"
            espressione += gettone
        }
        aggiornaanteprimafnz()
    }

    // Attacca un suffisso in fondo all'espressione; non fa nulla se e' vuota.
    fun inseriscisuffissofnz(gettone: String) {
        continuafnz()
        if (espressione.isEmpty()) return
        espressione += gettone
        aggiornaanteprimafnz()
    }

    // Costanti: aggiungo il × se subito prima c'e' un numero o una parentesi chiusa.
    fun inseriscicostantefnz(nome: String) {
        ripartifnz()
        val ultimo = ultimocarattere()
        if (ultimo.isDigit() || ultimo == '.' || ultimo == ')') espressione += "\u00D7"
        espressione += nome
        aggiornaanteprimafnz()
    }

    // Parentesi automatiche: se una parentesi aperta e' ancora senza argomento
    // non chiudo niente; altrimenti chiudo se ce ne sono aperte da chiudere.
    fun inserisciparentesifnz(apertaflag: Boolean) {
        if (apertaflag) {
            ripartifnz()
            espressione += "("
        } else {
            continuafnz()
            val aperte = espressione.count { it == '(' }
            val chiuse = espressione.count { it == ')' }
            // Refusing ")" right after "(" means "()" is never built. "(2+3" becomes "(2+3)".
            if (aperte - chiuse > 0 && ultimocarattere() != '(') espressione += ")"
        }
        aggiornaanteprimafnz()
    }

    // Inserisce un numero intero in un colpo solo (memoria, cronologia),
    // col × se subito prima c'e' un numero o una parentesi chiusa.
    fun inserisciunnumerofnz(numero: String) {
        ripartifnz()
        val ultimo = ultimocarattere()
        if (ultimo.isDigit() || ultimo == '.' || ultimo == ')') espressione += "\u00D7"
        // numero negativo: lo metto tra parentesi, cosi' resta un valore unico
        espressione += if (numero.startsWith("-")) "($numero)" else numero
        aggiornaanteprimafnz()
    }

    // Cancella l'ultimo inserimento; dopo "=" azzera tutto.
    fun cancellafnz() {
        if (dopougualeflag) {
            azzerafnz()
            return
        }
        // Cancella l'intero "gettone" finale (funzione, mod, costante...) se presente,
        // altrimenti una sola cifra/operatore.
        val gettone = gettoni.firstOrNull { espressione.endsWith(it) }
        espressione = espressione.dropLast(gettone?.length ?: 1)
        aggiornaanteprimafnz()
    }

    // Azzera espressione, risultato e stato.
    fun azzerafnz() {
        espressione = ""
        risultato = ""
        erroreflag = false
        // Memory, history, angle mode and ultimointerno are kept.
        dopougualeflag = false
    }

    // +/-: metto l'ultimo numero tra (-..) o tolgo il meno se c'e' gia';
    // se non c'e' un numero apro "(-".
    fun cambiasegnofnz() {
        continuafnz()
        // "(-5)" becomes "5" and "3+7" becomes "3+(-7)". "2×" gets "(-". After ")" nothing
        // changes, also after a function's own bracket, as in "sin(-5)".
        val dopoparentesi = Regex("(?<![a-z])\\(-([0-9.]+(?:e[+-]?[0-9]+)?)\\)$").find(espressione)
        val numerofinale = if (dopoparentesi != null) null
                     else Regex("[0-9.]+(?:e[+-]?[0-9]+)?$").find(espressione)
        espressione = when {
            dopoparentesi != null -> // numero tra (-..): tolgo il meno
                espressione.substring(0, dopoparentesi.range.first) + dopoparentesi.groupValues[1]
            numerofinale != null -> // numero semplice: lo metto tra (-..)
                espressione.substring(0, numerofinale.range.first) + "(-" + numerofinale.value + ")"
            espressione.isEmpty() || ultimocarattere() in "+-\u00D7\u00F7^(" -> espressione + "(-"
            else -> espressione
        }
        aggiornaanteprimafnz()
    }

    // "=": calcolo l'espressione, salvo la voce in cronologia (al massimo 50)
    // e ricordo il risultato.
    fun calcolafnz() {
        // A second "=" in a row is ignored, and a lone number is never added to the history.
        if (espressione.isEmpty() || dopougualeflag || soloregex.matches(espressione)) return
        try {
            val r = FormatoNumero.internofnz(valutafnz(espressione))
            cronologia.add(0, VoceCronologia(espressione, r)) // piu' recente sopra
            // The oldest entry is at the end, so it is the one dropped.
            if (cronologia.size > 50) cronologia.removeAt(cronologia.size - 1)
            risultato = r
            ultimointerno = r
            dopougualeflag = true
            erroreflag = false
        } catch (e: ErroreCalcolo) {
            risultato = e.message ?: "Errore"
            // On error dopougualeflag stays false, so the expression remains editable.
            erroreflag = true
        } catch (e: Exception) {
            risultato = "Errore"
            erroreflag = true
        }
    }

    // Cambio le unita degli angoli (Gradi / Radianti).
    fun cambiaangolofnz() {
        gradiflag = !gradiflag
        aggiornaanteprimafnz()
    }

// Memorie M+, M-, MC, MR.
    private fun valoreattualefnz(): Double? = try {
        when {
            // After "=" the stored result is used rather than re-evaluating.
            dopougualeflag -> ultimointerno.toDouble()
            espressione.isNotEmpty() -> valutafnz(espressione)
            else -> null
        }
    } catch (e: Exception) { null }

    fun memoriafnz(op: String) {
        when (op) {
            "M+" -> { valoreattualefnz()?.let { memoria += it; memoriaattivaflag = memoria != 0.0 } }
            "M-" -> { valoreattualefnz()?.let { memoria -= it; memoriaattivaflag = memoria != 0.0 } }
            "MC" -> { memoria = 0.0; memoriaattivaflag = false }
            "MR" -> if (memoriaattivaflag) inserisciunnumerofnz(FormatoNumero.internofnz(memoria))
        }
    }

    // Rimette una voce della cronologia nell'espressione (non ancora calcolata).
    fun riusaespressionefnz(testo: String) {
        espressione = testo
        // This is cleared so the next digit appends instead of restarting.
        dopougualeflag = false
        aggiornaanteprimafnz()
    }
    // Usa un risultato della cronologia come prossimo numero.
    fun riusarisultatofnz(testo: String) = inserisciunnumerofnz(testo)
}
