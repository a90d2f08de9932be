package it.dortalin.calcolatrice

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale

// Formattazione dei numeri: rappresentazione interna di un double e
// versione leggibile con separatore dei gruppi di cifre per la visualizzazione.
object FormatoNumero {

    // Formato interno: rende un double arrotondato a `cifre` cifre
    // significative; in notazione esponenziale se molto grande (>= 1e15)
    // o molto piccolo (< 1e-9), altrimenti in forma decimale semplice.
    fun internofnz(valore: Double, cifre: Int = 12): String {
        // NaN, infinities, 0.0 and -0.0 all render as "0".
        if (valore.isNaN() || valore.isInfinite() || valore == 0.0) return "0"
        val a = Math.abs(valore)
        return if (a >= 1e15 || a < 1e-9) {
            // mantissa con zeri finali rimossi, esponente senza segno '+' ne zeri iniziali
            val r = String.format(Locale.US, "%.${cifre - 1}e", valore)
            // Locale.US keeps '.' in the mantissa; parseInt turns "+15" into 15 and "-10" into
            // -10.
            val p = r.split("e")
            "${BigDecimal(p[0]).stripTrailingZeros().toPlainString()}e${Integer.parseInt(p[1])}"
        } else {
            // Rounding the exact binary value to 12 significant digits turns 0.1 into "0.1" and
            // 1/3 into "0.333333333333".
            BigDecimal(valore).round(MathContext(cifre)).stripTrailingZeros().toPlainString()
        }
    }

    // Spazio non separabile come separatore dei gruppi di cifre per la
    // visualizzazione. Gestisce anche la parte decimale.
    private const val spaziogruppo = "\u00a0"
    private fun groupFromRight(s: String): String {
        val n = s.length; val sb = StringBuilder()
        for (i in 0 until n) {
            // "1234567" gives "1 234 567".
            if (i > 0 && (n - i) % 3 == 0) sb.append(spaziogruppo)
            sb.append(s[i])
        }
        return sb.toString()
    }
    private fun groupFromLeft(s: String): String {
        val sb = StringBuilder()
        for (i in s.indices) {
            // Decimals are grouped from the comma: "12345" gives "123 45".
            if (i > 0 && i % 3 == 0) sb.append(spaziogruppo)
            sb.append(s[i])
        }
        return sb.toString()
    }

    fun mostrafnz(testo: String): String {
        // Only plain decimals are grouped; "1.5e15" skips grouping and becomes "1,5e15".
        if (Regex("^-?\\d+(\\.\\d+)?$").matches(testo)) {
            val neg = testo.startsWith("-")
            val body = if (neg) testo.substring(1) else testo
            val parts = body.split('.')
            // decimale: '.'->',' con spazi a partire dal separatore decimale
            var out = groupFromRight(parts[0])
            if (parts.size > 1) out += "," + groupFromLeft(parts[1])
            return if (neg) "-$out" else out
        }
        return testo.replace('.', ',')   // risultati non puri: decimale punto->virgola
    }
}
