package it.dortalin.calcolatrice

import kotlin.math.sqrt

/**
 * Legge di Ohm e potenza: dati due delle quattro grandezze (V tensione, I corrente,
 * R resistenza, P potenza), calcola le altre due. I valori sono negli slot
 * 0=V, 1=I, 2=R, 3=P; null = non noto.
 */
object CalcoloElettrico {

    /** Risolve le grandezze partendo dalla coppia di slot conosciuti. Restituisce il vettore
     * completo (le grandezze già note vengono lasciate invariate). NaN/Infinito -> null. */
    fun calcolafnz(coppia: List<Int>, valori: List<Double?>): List<Double?> {
        // valori must have at least 4 elements. The result is a copy, so the caller's list is
        // never changed.
        val v = MutableList(4) { valori[it] }
        val a = minOf(coppia[0], coppia[1])
        // Sorting the pair makes the key independent of order: (3, 1) becomes a=1, b=3, key 13. x
        // is always the lower slot.
        val b = maxOf(coppia[0], coppia[1])
        val x = valori[a] ?: return v
        val y = valori[b] ?: return v
        // A repeated slot, such as key 11, matches no branch and the values come back unchanged.
        val chiave = a * 10 + b
        when (chiave) {
            // V e I  -> R, P
            1 -> { v[2] = x / y; v[3] = x * y }
            // V e R  -> I, P
            2 -> { v[1] = x / y; v[3] = x * x / y }
            // V e P  -> I, R
            3 -> { v[1] = y / x; v[2] = x * x / y }
            // I e R  -> V, P
            12 -> { v[0] = x * y; v[3] = x * x * y }
            // I e P  -> V, R
            13 -> { v[0] = y / x; v[2] = y / (x * x) }
            // R e P  -> V, I
            23 -> { v[0] = sqrt(y * x); v[1] = sqrt(y / x) }
        }
        // For example, R = 0 with known P gives V / 0 = Infinity, which becomes null.
        return v.map { if (it != null && (it.isNaN() || it.isInfinite())) null else it }
    }
}
