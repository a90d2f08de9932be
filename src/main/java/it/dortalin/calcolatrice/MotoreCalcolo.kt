package it.dortalin.calcolatrice

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Grammatica:
 *   espressione := termine (('+'|'-') termine)*
 *   termine     := unaria (('*'|'×'|'/'|'÷'|'mod'|implicito) unaria)*
 *   unaria      := '-' unaria | '+' unaria | parsePower    (così -2^2 = -4)
 *   parsePower  := parsePostfix ('^' unaria)? - destra-associativa
 *   parsePostfix := primario ('!' | '%')*
 *   primario    := numero | variabile | costante | '(' espressione ')' | funzione '(' espressione ')'
 */
/**
 * Motore di calcolo con variabili. [variabili] mappa il nome al valore. Il parser riconosce i nomi
 * delle variabili prima dei nomi di funzione (sqrt, sin, ...).
 */
class MotoreCalcolo(
    private val testo: String,
    private val gradiflag: Boolean,
    private val variabili: Map<String, Double> = emptyMap()
) {
    /**
     * pos only ever advances, so each instance evaluates its text once.
     */
    private var pos = 0
    /** Vero se l'ultimo operando letto terminava con '%': in + e - vale come percentuale del valore precedente. */
    private var percentualeflag = false

    fun valutafnz(): Double {
        val risultato = espressione()
        // Leftover text, as in "2)", makes the whole expression invalid.
        if (prossimo() != '\u0000') throw ErroreCalcolo("Espressione non valida")
        // This catches overflow, such as 10^400, and infinities such as 0^-1.
        if (risultato.isNaN() || risultato.isInfinite()) throw ErroreCalcolo("Risultato non valido")
        return if (abs(risultato) < 1e-14) 0.0 else risultato   // ripulisce -0 e i residui numerici
    }

    private fun prossimo(): Char {
        while (pos < testo.length && testo[pos] == ' ') pos++
        return if (pos < testo.length) testo[pos] else '\u0000'
    }

    private fun espressione(): Double {
        var esecorrente = termine()
        while (true) {
            val op = prossimo()
            if (op != '+' && op != '-') break
            pos++
            percentualeflag = false
            val operando = termine()
            // A percentage operand is taken of the running value, so 200 + 10% gives 200 + 200 ×
            // 0.1 = 220, and 200 - 10% gives 180.
            val valoreoperando = if (percentualeflag) esecorrente * operando else operando
            percentualeflag = false
            esecorrente = if (op == '+') esecorrente + valoreoperando else esecorrente - valoreoperando
        }
        return esecorrente
    }

    private fun termine(): Double {
        var esecorrente = unaria()
        while (true) {
            val op = prossimo()
            if (op == '×' || op == '*' || op == '÷' || op == '/') {
                pos++
                percentualeflag = false
                val operando = unaria()
                percentualeflag = false
                esecorrente = when (op) {
                    '×', '*' -> esecorrente * operando
                    else -> {
                        // Only an exact zero is rejected. A tiny divisor can overflow, which
                        // valutafnz then reports as an invalid result.
                        if (operando == 0.0) throw ErroreCalcolo("Divisione per zero")
                        esecorrente / operando
                    }
                }
                continue
            }
            // operatore mod (resto della divisione)
            if (op == 'm' && testo.startsWith("mod", pos)) {
                pos += 3
                percentualeflag = false
                val divisore = unaria()
                percentualeflag = false
                if (divisore == 0.0) throw ErroreCalcolo("Modulo per zero")
                esecorrente %= divisore
                continue
            }
            // moltiplicazione implicita (es: 2sin(0), 2pi, 3(4))
            if (op.isDigit() || op == '.' || op == '(' || op.isLetter()) {
                val operando = unaria()
                percentualeflag = false
                esecorrente *= operando
                continue
            }
            break
        }
        return esecorrente
    }

    private fun unaria(): Double {
        val c = prossimo()
        // Minus wraps the whole power, so -2^2 = -(2^2) = -4.
        if (c == '-') {
            pos++
            return -unaria()
        }
        if (c == '+') {
            pos++
            return unaria()
        }
        return parsePower()
    }

    private fun parsePower(): Double {
        val base = parsePostfix()
        if (prossimo() == '^') {
            pos++
            // destra-associativo
            val esponente = unaria()
            percentualeflag = false
            return base.pow(esponente)
        }
        return base
    }

    private fun parsePostfix(): Double {
        var v = primario()
        while (true) {
            when (prossimo()) {
                '!' -> {
                    pos++
                    v = fattoriale(v)
                    percentualeflag = false
                }
                '%' -> { pos++; v /= 100.0; percentualeflag = true }
                else -> return v
            }
        }
    }

    private fun primario(): Double {
        val c = prossimo()
        if (c == '(') {
            pos++
            val v = espressione()
            if (prossimo() != ')') throw ErroreCalcolo("Parentesi non chiusa")
            pos++
            percentualeflag = false  // fine di (…): la % del contenuto non vale per l'operatore esterno
            return v
        }
        if (c.isDigit() || c == '.') return parseNumber()
        if (c.isLetter()) return identificatore()
        throw ErroreCalcolo("Espressione non valida")
    }

    /** Riconosce in modo conservativo un vero esponente, non una parte del nome di una variabile. */
    private fun esponentepresentefnz(): Boolean {
        return esponentefnz(testo, pos)
    }

    private fun parseNumber(): Double {
        val inizio = pos
        while (pos < testo.length && (testo[pos].isDigit() || testo[pos] == '.')) pos++
        if (pos < testo.length && testo[pos] == 'e' && esponentepresentefnz()) {  // esponente tipo 1e5
            pos++
            if (testo[pos] == '+' || testo[pos] == '-') pos++
            while (pos < testo.length && testo[pos].isDigit()) pos++
        }
        // Multiple dots, as in 1.2.3, fail the conversion.
        return testo.substring(inizio, pos).toDoubleOrNull()
            ?: throw ErroreCalcolo("Numero non valido")
    }

    /** Vero se, a partire da [lunghezza] caratteri dopo [pos], siamo a fine nome. */
    private fun nomeinterofnz(lunghezza: Int): Boolean {
        // This keeps a variable x from matching inside xy or x2.
        val finenome = pos + lunghezza
        return finenome >= testo.length ||
            (!testo[finenome].isLetter() && !testo[finenome].isDigit())
    }

    private fun identificatore(): Double {
        // Variabili utente: confronto lo spezzone col nome più lungo che combacia lì.
        val variabile = variabili.keys
            .filter { testo.startsWith(it, pos) && nomeinterofnz(it.length) }
            .maxByOrNull { it.length }
        if (variabile != null) {
            pos += variabile.length
            percentualeflag = false
            return variabili.getValue(variabile)
        }
        val funzione = nomifunzioni.firstOrNull { testo.startsWith(it, pos) }
            ?: throw ErroreCalcolo("Espressione non valida")
        pos += funzione.length
        if (funzione == "pi") return Math.PI   // la costante π riusa la forma "funzione"
        if (funzione == "e") return Math.E
        if (prossimo() != '(') throw ErroreCalcolo("Funzione non valida")   // ln, abs ecc. richiedono ()
        pos++
        val argomento = espressione()
        if (prossimo() != ')') throw ErroreCalcolo("Parentesi non chiusa")
        pos++
        // la % dell'argomento non vale fuori dalla funzione
        percentualeflag = false
        return applicafunzionefnz(funzione, argomento)
    }

    /**
     * This absorbs rounding: sin(180°) evaluates to about 1.2e-16 and becomes 0.
     */
    private fun cleanZero(v: Double) = if (abs(v) < 1e-12) 0.0 else v

    /**
     * Only the inverse functions convert their result, so in degree mode asin(1) = 90.
     */
    private fun angolofnz(radianti: Double): Double = if (gradiflag) Math.toDegrees(radianti) else radianti

    private fun applicafunzionefnz(nome: String, x: Double): Double = when (nome) {
        "sqrt" -> { if (x < 0.0) throw ErroreCalcolo("Radice di numero negativo"); sqrt(x) }
        "cbrt" -> cbrt(x)
        "abs" -> abs(x)
        "ln" -> { if (x <= 0.0) throw ErroreCalcolo("Logaritmo non definito"); ln(x) }
        "log" -> { if (x <= 0.0) throw ErroreCalcolo("Logaritmo non definito"); log10(x) }
        "sin" -> cleanZero(sin(if (gradiflag) Math.toRadians(x) else x))
        "cos" -> cleanZero(cos(if (gradiflag) Math.toRadians(x) else x))
        "tan" -> {
            val r = if (gradiflag) Math.toRadians(x) else x
            // cos(90°) comes out near 6e-17 rather than 0, so this tolerance is what rejects
            // tan(90).
            if (abs(cos(r)) < 1e-12) throw ErroreCalcolo("Tangente non definita")
            cleanZero(tan(r))
        }
        "asin" -> { if (x < -1.0 || x > 1.0) throw ErroreCalcolo("Valore fuori dominio"); angolofnz(asin(x)) }
        "acos" -> { if (x < -1.0 || x > 1.0) throw ErroreCalcolo("Valore fuori dominio"); angolofnz(acos(x)) }
        "atan" -> angolofnz(atan(x))
        else -> throw ErroreCalcolo("Funzione non valida")
    }

    private fun fattoriale(v: Double): Double {
        // Intero fino a 170! (il più grande fattoriale rappresentabile come double finito).
        if (v < 0.0 || v != floor(v) || v > 170.0) throw ErroreCalcolo("Fattoriale non valido")
        // 0! and 1! skip the loop and return 1.
        var risultato = 1.0
        var i = 2
        while (i <= v.toInt()) {
            risultato *= i
            i++
        }
        return risultato
    }

    companion object {
        /**
         * I nomi di funzione/costante riservati: non vengono elencati come variabili.
         * Nota: asin/acos/atan vengono provati prima di sin/cos/tan (il parser prova i nomi in
         * questo ordine).
         */
        private val nomifunzioni = listOf(
            "asin", "acos", "atan", "sqrt", "cbrt", "sin", "cos", "tan", "log", "abs", "ln", "pi", "e"
        )
        val nomiriservati = nomifunzioni + "mod"

        /**
         * Each non-reserved name is returned once, in order of first appearance. A name runs over
         * letters and digits, so x1 is a single name.
         */
        fun variabilifnz(testo: String): List<String> {
            val lista = LinkedHashSet<String>()
            var i = 0
            while (i < testo.length) {
                val c = testo[i]
                if (c.isDigit() || c == '.') {   // salta i numeri per non leggere come nomi le 'e' degli esponenti
                    while (i < testo.length && (testo[i].isDigit() || testo[i] == '.')) i++
                    if (i < testo.length && testo[i] == 'e' && esponentefnz(testo, i)) {
                        i++
                        if (testo[i] == '+' || testo[i] == '-') i++
                        while (i < testo.length && testo[i].isDigit()) i++
                    }
                    continue
                }
                if (c.isLetter()) {
                    val inizio = i
                    while (i < testo.length && (testo[i].isLetter() || testo[i].isDigit())) i++
                    val nome = testo.substring(inizio, i)
                    if (nome !in nomiriservati) lista.add(nome)
                } else i++
            }
            return lista.toList()
        }

        /**
         * True for e5, e+5 and e-5; false for a bare e, for e-, and for ex.
         */
        private fun esponentefnz(testo: String, indice: Int): Boolean {
            if (indice + 1 >= testo.length) return false
            val carattere = testo[indice + 1]
            return carattere.isDigit() ||
                ((carattere == '+' || carattere == '-') &&
                    indice + 2 < testo.length && testo[indice + 2].isDigit())
        }
    }
}
