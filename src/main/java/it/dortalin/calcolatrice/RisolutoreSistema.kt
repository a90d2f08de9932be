/*
 * Solves a system of two equations in two unknowns. Each equation becomes a closure that returns
 * left side minus right side at a point, or null when evaluation fails or the result is not
 * finite. Both closures are first probed at six points to test whether they behave linearly; if
 * they do, the system is solved by determinants and yields one solution, none or infinitely many.
 * Otherwise a 2D Newton iteration runs from every pair of start values, and distinct converged
 * points are collected, at most six. Every path returns the solutions together with readable steps
 * and a warning text.
 */
package it.dortalin.calcolatrice

import kotlin.math.abs
import kotlin.math.max

// Risolve sistemi di due equazioni in due incognite.
//
// Trasforma ciascuna equazione nella forma ridotta
//   s(x,y) = f(x,y) - g(x,y)
// calcolando s nei punti (0,0), (1,0), (0,1), (2,0), (0,2), (1,1).
// Se la forma ridotta risulta lineare in quei punti, le soluzioni si
// calcolano per via esatta con il determinante.
// Altrimenti si usa Newton 2D da piu punti di partenza e il risultato
// viene segnalato come approssimato.
object RisolutoreSistema {
    /**
     * Start values used for both coordinates, so numerica tries all 7×7 = 49 starting pairs.
     */
    private val partenze = listOf(0.0, 1.0, -1.0, 3.0, -3.0, 10.0, -10.0)

    fun risolvifnz(
        equazione1: String,
        equazione2: String,
        noti: Map<String, Double>,
        incognita1: String,
        incognita2: String,
        gradiflag: Boolean
    ): RisultatoSistema {
        val funzione1 = funzione(equazione1, noti, incognita1, incognita2, gradiflag)
        val funzione2 = funzione(equazione2, noti, incognita1, incognita2, gradiflag)

        // A null closure means partifnz could not split that equation, and both are checked before
        // any evaluation.
        if (funzione1 == null || funzione2 == null) {
            return RisultatoSistema(
                emptyList(),
                emptyList(),
                "Ogni equazione deve contenere un segno ="
            )
        }

        // The exact path returns null when either equation fails the linearity probe or cannot be
        // evaluated at a probe point; control then falls through to Newton.
        val esatta = esatta(funzione1, funzione2, incognita1, incognita2)
        if (esatta != null) {
            return esatta
        }

        return numerica(funzione1, funzione2, incognita1, incognita2)
    }

    private fun funzione(
        equazione: String,
        noti: Map<String, Double>,
        incognita1: String,
        incognita2: String,
        gradiflag: Boolean
    ): ((Double, Double) -> Double?)? {
        val parti = RisolutoreEquazioni.partifnz(equazione) ?: return null
        return { x, y ->
            val valori = HashMap(noti)
            valori[incognita1] = x
            valori[incognita2] = y
            val sinistra = RisolutoreEquazioni.valutafnz(parti.first, valori, gradiflag)
            val destra = RisolutoreEquazioni.valutafnz(parti.second, valori, gradiflag)
            if (sinistra == null || destra == null) {
                null
            } else {
                val differenza = sinistra - destra
                // NaN and infinite differences become null, so callers treat them like a failed
                // evaluation.
                if (differenza.isNaN() || differenza.isInfinite()) null else differenza
            }
        }
    }

    /**
     * Reads a, b, c of a*x + b*y + c from three values and checks linearity with the other three;
     * for example, s = 2x - 3y + 5 gives c = 5, a = 2, b = -3, and s(2,0) = 9, s(0,2) = -1, s(1,1)
     * = 4 all match, while s = x² fails because s(2,0) = 4 instead of 2.
     */
    private fun coefficienti(funzione: (Double, Double) -> Double?): DoubleArray? {
        val c = funzione(0.0, 0.0) ?: return null
        val valoreX = funzione(1.0, 0.0) ?: return null
        val valoreY = funzione(0.0, 1.0) ?: return null
        val verifica2x = funzione(2.0, 0.0) ?: return null
        val verifica2y = funzione(0.0, 2.0) ?: return null
        val verificaXY = funzione(1.0, 1.0) ?: return null
        val a = valoreX - c
        val b = valoreY - c
        val scala = listOf(c, valoreX, valoreY, verifica2x, verifica2y, verificaXY).fold(1.0) { attuale, valore ->
            max(attuale, abs(valore))
        }
        // The tolerance is relative to the largest sampled magnitude, with a floor of 1, so
        // rounding in large values is not mistaken for nonlinearity.
        val tolleranza = scala * 1e-9
        if (abs(verifica2x - (c + 2.0 * a)) > tolleranza) return null
        if (abs(verifica2y - (c + 2.0 * b)) > tolleranza) return null
        if (abs(verificaXY - (c + a + b)) > tolleranza) return null
        return doubleArrayOf(a, b, c)
    }

    private fun esatta(
        prima: (Double, Double) -> Double?,
        seconda: (Double, Double) -> Double?,
        incognita1: String,
        incognita2: String
    ): RisultatoSistema? {
        // Each array holds [a, b, c], and here a and b name the two equations, so a[1] is the
        // first equation's coefficient of the second unknown.
        val a = coefficienti(prima) ?: return null
        val b = coefficienti(seconda) ?: return null
        val passaggi = mutableListOf<String>()
        passaggi.add("Sistema di primo grado in $incognita1 e $incognita2.")
        passaggi.add("Forma ridotta: a*$incognita1 + b*$incognita2 + c = 0")
        passaggi.add(
            "Prima equazione: a = ${RisolutoreEquazioni.numerofnz(a[0])}   " +
                "b = ${RisolutoreEquazioni.numerofnz(a[1])}   " +
                "c = ${RisolutoreEquazioni.numerofnz(a[2])}"
        )
        passaggi.add(
            "Seconda equazione: a = ${RisolutoreEquazioni.numerofnz(b[0])}   " +
                "b = ${RisolutoreEquazioni.numerofnz(b[1])}   " +
                "c = ${RisolutoreEquazioni.numerofnz(b[2])}"
        )

        val determinante = a[0] * b[1] - b[0] * a[1]
        passaggi.add("Determinante = a1*b2 - a2*b1 = ${RisolutoreEquazioni.numerofnz(determinante)}")
        val scalaMatrice = listOf(a[0], a[1], a[2], b[0], b[1], b[2]).fold(1.0) { attuale, valore ->
            max(attuale, abs(valore))
        }
        // The system counts as singular when the determinant is tiny relative to the squared
        // largest coefficient; the minors involving c then separate proportional rows from
        // inconsistent ones, so x+y-2 with 2x+2y-4 gives infinitely many solutions, while x+y-2
        // with 2x+2y-5 gives a minor of -1 and no solution.
        if (abs(determinante) <= 1e-12 * scalaMatrice * scalaMatrice) {
            val terzaX = abs(a[0] * b[2] - b[0] * a[2])
            val terzaY = abs(a[1] * b[2] - b[1] * a[2])
            val tolleranzaCoincidenza = 1e-9 * scalaMatrice * scalaMatrice
            if (terzaX <= tolleranzaCoincidenza && terzaY <= tolleranzaCoincidenza) {
                passaggi.add("Determinante nullo ed equazioni proporzionali: infinite soluzioni.")
                return RisultatoSistema(
                    emptyList(),
                    passaggi,
                    "Le due equazioni sono equivalenti: infinite soluzioni."
                )
            } else {
                passaggi.add("Determinante nullo ed equazioni incompatibili: nessuna soluzione.")
                return RisultatoSistema(emptyList(), passaggi, "Nessuna soluzione.")
            }
        }

        // Cramer's rule for a1*x + b1*y = -c1; for example, x+y-3 and x-y-1 give determinant -2, x
        // = (-1-3)/-2 = 2 and y = (-3+1)/-2 = 1.
        val x = (a[1] * b[2] - b[1] * a[2]) / determinante
        val y = (b[0] * a[2] - a[0] * b[2]) / determinante
        passaggi.add("$incognita1 = (b1*c2 - b2*c1) / Determinante = ${RisolutoreEquazioni.numerofnz(x)}")
        passaggi.add("$incognita2 = (a2*c1 - a1*c2) / Determinante = ${RisolutoreEquazioni.numerofnz(y)}")
        return RisultatoSistema(listOf(Pair(x, y)), passaggi, "")
    }

    private fun numerica(
        prima: (Double, Double) -> Double?,
        seconda: (Double, Double) -> Double?,
        incognita1: String,
        incognita2: String
    ): RisultatoSistema {
        val soluzioni = mutableListOf<Pair<Double, Double>>()
        // Each start pair runs independently, and aggiungi discards duplicates and stops accepting
        // points after six.
        for (x0 in partenze) {
            for (y0 in partenze) {
                val punto = newton(prima, seconda, x0, y0)
                if (punto != null) aggiungi(soluzioni, punto)
            }
        }

        val passaggi = mutableListOf<String>()
        passaggi.add("Sistema non di primo grado in $incognita1 e $incognita2.")
        passaggi.add("Soluzioni cercate per via numerica con il metodo di Newton da piu' punti di partenza.")
        if (soluzioni.isEmpty()) {
            return RisultatoSistema(emptyList(), passaggi, "Nessuna soluzione reale trovata.")
        }
        for ((indice, punto) in soluzioni.withIndex()) {
            passaggi.add(
                "Soluzione ${indice + 1}: $incognita1 = ${RisolutoreEquazioni.numerofnz(punto.first)}   " +
                    "$incognita2 = ${RisolutoreEquazioni.numerofnz(punto.second)}"
            )
        }
        return RisultatoSistema(
            soluzioni,
            passaggi,
            "Soluzioni approssimate: possono esistere altre soluzioni."
        )
    }

    private fun newton(
        prima: (Double, Double) -> Double?,
        seconda: (Double, Double) -> Double?,
        x0: Double,
        y0: Double
    ): Pair<Double, Double>? {
        var x = x0
        var y = y0
        val valorePrima = prima(x, y) ?: return null
        val valoreSeconda = seconda(x, y) ?: return null
        // The residual scale is fixed at the starting point for the whole run and later sets the
        // acceptance threshold.
        val scala = 1.0 + abs(valorePrima) + abs(valoreSeconda)
        for (iter in 0 until 80) {
            val f = prima(x, y) ?: return null
            val g = seconda(x, y) ?: return null
            // Finite-difference steps grow with the coordinate's magnitude, with a floor of 1e-6.
            val hx = max(1.0, abs(x)) * 1e-6
            val hy = max(1.0, abs(y)) * 1e-6
            // Jacobiano stimato con differenze finite in avanti
            val dfx = ((prima(x + hx, y) ?: return null) - f) / hx
            val dfy = ((prima(x, y + hy) ?: return null) - f) / hy
            val dgx = ((seconda(x + hx, y) ?: return null) - g) / hx
            val dgy = ((seconda(x, y + hy) ?: return null) - g) / hy
            val det = dfx * dgy - dfy * dgx
            // A nearly singular Jacobian abandons this starting pair instead of dividing by almost
            // zero.
            if (abs(det) < 1e-300) return null
            // The Newton step solves J·Δ = -(f, g) with Cramer's rule.
            val deltaX = (dfy * g - dgy * f) / det
            val deltaY = (dgx * f - dfx * g) / det
            if (deltaX.isNaN() || deltaY.isNaN() || deltaX.isInfinite() || deltaY.isInfinite()) {
                return null
            }
            x += deltaX
            y += deltaY
            // The loop stops when both steps are relatively below 1e-13; otherwise it runs at most
            // 80 times, and the residual check below still decides acceptance.
            if (
                abs(deltaX) <= max(1.0, abs(x)) * 1e-13 &&
                abs(deltaY) <= max(1.0, abs(y)) * 1e-13
            ) {
                break
            }
        }

        val fFinale = prima(x, y) ?: return null
        val gFinale = seconda(x, y) ?: return null
        // Points whose residual exceeds scala·1e-8 are rejected, whether or not the loop
        // converged.
        if (abs(fFinale) + abs(gFinale) > scala * 1e-8) return null
        // Both coordinates are passed to puliscifnz with the same scale, the larger of their
        // magnitudes.
        val scalaPunto = max(abs(x), abs(y))
        return Pair(
            RisolutoreEquazioni.puliscifnz(x, scalaPunto),
            RisolutoreEquazioni.puliscifnz(y, scalaPunto)
        )
    }

    // Aggiunge la soluzione solo se non e gia presente (entro tolleranza), fino a un massimo di 6
    private fun aggiungi(lista: MutableList<Pair<Double, Double>>, valore: Pair<Double, Double>) {
        // The list is capped at six solutions, and later points are ignored.
        if (lista.size >= 6) return
        for (esistente in lista) {
            // The duplicate test is relative to the new point with a floor of 1, so (1.0000001, 2)
            // matches an existing (1, 2).
            if (
                abs(esistente.first - valore.first) <= max(1.0, abs(valore.first)) * 1e-6 &&
                abs(esistente.second - valore.second) <= max(1.0, abs(valore.second)) * 1e-6
            ) {
                return
            }
        }
        lista.add(valore)
    }
}
