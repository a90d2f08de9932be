package it.dortalin.calcolatrice

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Risolve equazioni di primo e secondo grado in forma esatta e, per gradi superiori
 * o funzioni non polinomiali, per via numerica cercando cambi di segno e minimi
 * della funzione.
 */
object RisolutoreEquazioni {

    /** Separa i due membri dell'equazione sul segno uguale. */
    fun partifnz(equazione: String): Pair<String, String>? {
        val pos = equazione.indexOf('=')
        // indexOf finds the first '=', so "a=b=c" gives the right side "b=c". No '=', or one at
        // either end, gives null.
        if (pos <= 0 || pos >= equazione.length - 1) return null
        val sx = equazione.substring(0, pos).trim()
        val dx = equazione.substring(pos + 1).trim()
        if (sx.isEmpty() || dx.isEmpty()) return null
        return Pair(sx, dx)
    }

    /**
     * Valuta il testo con le variabili indicate.
     * Restituisce null se la valutazione fallisce o il risultato non e' finito,
     * cosi' che l'errore non blocchi tutto.
     */
    fun valutafnz(
        testo: String,
        variabili: Map<String, Double>,
        gradiflag: Boolean
    ): Double? {
        return try {
            // Exceptions and NaN or infinite results all become null, so a failing point drops
            // only that sample.
            val risultato = MotoreCalcolo(testo, gradiflag, variabili).valutafnz()
            if (risultato.isNaN() || risultato.isInfinite()) null else risultato
        } catch (e: Exception) {
            null
        }
    }

    /** Costruisce la funzione equazione(x) = sinistra(x) - destra(x) come lambda. */
    fun funzionefnz(
        equazione: String,
        noti: Map<String, Double>,
        incognita: String,
        gradiflag: Boolean
    ): ((Double) -> Double?)? {
        val parti = partifnz(equazione) ?: return null
        return { x ->
            val assegnazioni = HashMap(noti)
            assegnazioni[incognita] = x
            val sx = valutafnz(parti.first, assegnazioni, gradiflag)
            val dx = valutafnz(parti.second, assegnazioni, gradiflag)
            if (sx == null || dx == null) {
                null
            } else {
                val diff = sx - dx
                if (diff.isNaN() || diff.isInfinite()) null else diff
            }
        }
    }

    /**
     * Costruisce una funzione che valuta la sola espressione nel punto indicato,
     * senza guardare il segno uguale: serve a tracciare l'andamento della funzione.
     */
    fun andamentofnz(
        espressione: String,
        noti: Map<String, Double>,
        variabile: String,
        gradiflag: Boolean
    ): (Double) -> Double? {
        return { x ->
            val assegnazioni = HashMap(noti)
            assegnazioni[variabile] = x
            valutafnz(espressione, assegnazioni, gradiflag)
        }
    }

    /** Risolve l'equazione per la sola incognita indicata. */
    fun risolvifnz(
        equazione: String,
        noti: Map<String, Double>,
        incognita: String,
        gradiflag: Boolean
    ): RisultatoEquazione {
        val funzione = funzionefnz(equazione, noti, incognita, gradiflag)
            ?: return RisultatoEquazione(emptyList(), emptyList(), "L'equazione deve contenere un segno =")
        // The numeric search runs only when the exact check returns null.
        val esatta = esattafnz(funzione, incognita)
        if (esatta != null) return esatta
        return numericafnz(funzione, incognita)
    }

    /** Formatta un numero per la visualizzazione. */
    fun numerofnz(valore: Double): String {
        return FormatoNumero.mostrafnz(FormatoNumero.internofnz(valore, 10))
    }

    /** Azzera i residui numerici attorno allo zero entro una tolleranza relativa. */
    fun puliscifnz(valore: Double, scala: Double): Double {
        // The floor of 1.0 on scala keeps the threshold at least 1e-12. With scala 1000, anything
        // under 1e-9 becomes 0.0, which also turns -0.0 into 0.0 so distinct merges them.
        return if (abs(valore) < max(1.0, scala) * 1e-12) 0.0 else valore
    }

    /**
     * Risolve in forma esatta se la funzione e' un polinomio di grado due al piu',
     * verificato calcolando le differenze seconde e terze su cinque punti
     * equispaziati.
     * Restituisce null se la funzione non risulta polinomiale di grado due al piu'.
     */
    private fun esattafnz(funzione: (Double) -> Double?, incognita: String): RisultatoEquazione? {
        val passo = 1.0
        val y = DoubleArray(5)
        for (k in 0..4) {
            // Samples are taken at x = -2, -1, 0, 1, 2. If any is undefined, the function goes
            // straight to the numeric search. Only these five samples are tested, so any function
            // matching a polynomial of degree two or less at them is treated as one.
            val valore = funzione(-2.0 + k * passo) ?: return null
            y[k] = valore
        }
        // Starting the fold from 1.0 keeps the tolerance at least 1e-9 even when all samples are
        // near zero.
        val scala = y.fold(1.0) { acc, v -> max(acc, abs(v)) }
        val tolleranza = scala * 1e-9
        // For x^2 - 1, y = 3, 0, -1, 0, 3. The second differences are 2, 2, 2 and the third
        // differences are 0, 0, so it goes to the quadratic branch.
        val differenzeseconde = DoubleArray(3) { k -> y[k + 2] - 2.0 * y[k + 1] + y[k] }
        val differenzeterze = DoubleArray(2) { k -> y[k + 3] - 3.0 * y[k + 2] + 3.0 * y[k + 1] - y[k] }
        if (differenzeseconde.all { abs(it) <= tolleranza }) return primogradofnz(y, incognita, scala)
        if (!differenzeterze.all { abs(it) <= tolleranza }) return null
        return secondogradofnz(y, incognita, scala)
    }

    /** Risolve a*x + b = 0 partendo da tre punti equispaziati. */
    private fun primogradofnz(y: DoubleArray, incognita: String, scala: Double): RisultatoEquazione {
        // a is the slope from f(-1) and f(1), and b is f(0). For 2x - 4, y[1] = -6 and y[3] = -2
        // give a = 2, b = -4 and root 2.
        val a = (y[3] - y[1]) / 2.0
        val b = y[2]
        val passi = mutableListOf<String>()
        passi.add("Equazione di primo grado in $incognita.")
        passi.add("Forma ridotta: a*$incognita + b = 0")
        passi.add("a = ${numerofnz(a)}   b = ${numerofnz(b)}")
        val soglia = scala * 1e-12
        if (abs(a) <= soglia) {
            return if (abs(b) <= soglia) {
                passi.add("a = 0 e b = 0: ogni valore di $incognita soddisfa l'equazione.")
                RisultatoEquazione(emptyList(), passi, "Ogni valore e' soluzione.")
            } else {
                passi.add("a = 0 e b diverso da zero: l'equazione non ha soluzioni.")
                RisultatoEquazione(emptyList(), passi, "Nessuna soluzione.")
            }
        }
        val radice = -b / a
        passi.add("$incognita = -b / a = ${numerofnz(radice)}")
        return RisultatoEquazione(listOf(radice), passi, "")
    }

    /** Risolve a*x^2 + b*x + c = 0 con la formula risolutiva, usando il delta. */
    private fun secondogradofnz(y: DoubleArray, incognita: String, scala: Double): RisultatoEquazione {
        val c = y[2]
        // These come from f(1) + f(-1) = 2a + 2c and f(1) - f(-1) = 2b. For x^2 - 1 this gives a =
        // 1, b = 0, c = -1 and delta 4.
        val a = (y[3] + y[1]) / 2.0 - c
        val b = (y[3] - y[1]) / 2.0
        val passi = mutableListOf<String>()
        passi.add("Equazione di secondo grado in $incognita.")
        passi.add("Forma ridotta: a*$incognita^2 + b*$incognita + c = 0")
        passi.add("a = ${numerofnz(a)}   b = ${numerofnz(b)}   c = ${numerofnz(c)}")
        val delta = b * b - 4.0 * a * c
        passi.add("Delta = b^2 - 4*a*c = ${numerofnz(delta)}")
        // Delta is quadratic in the coefficients, so its threshold scales with scala squared.
        val soglia = max(1.0, scala * scala) * 1e-12
        when {
            delta > soglia -> {
                val radiceDelta = sqrt(delta)
                val denominatore = 2.0 * a
                // Sorted because a negative a swaps the order of the two results.
                val radici = listOf((-b - radiceDelta) / denominatore, (-b + radiceDelta) / denominatore).sorted()
                passi.add("$incognita = (-b piu' o meno radice di Delta) / (2*a)")
                passi.add("$incognita" + "1 = ${numerofnz(radici[0])}")
                passi.add("$incognita" + "2 = ${numerofnz(radici[1])}")
                return RisultatoEquazione(radici, passi, "")
            }
            abs(delta) <= soglia -> {
                val radice = -b / (2.0 * a)
                passi.add("Delta uguale a zero: due soluzioni coincidenti.")
                passi.add("$incognita = -b / (2*a) = ${numerofnz(radice)}")
                return RisultatoEquazione(listOf(radice), passi, "Due soluzioni coincidenti.")
            }
            else -> {
                val denominatore = 2.0 * a
                val parteReale = -b / denominatore
                // abs keeps the imaginary part positive when a is negative, so the "+" and "-"
                // forms match their labels.
                val parteImmaginaria = abs(sqrt(-delta) / denominatore)
                passi.add("Delta negativo: nessuna soluzione reale.")
                passi.add(
                    "Soluzioni complesse: ${numerofnz(parteReale)} + ${numerofnz(parteImmaginaria)} i" +
                        "   e   ${numerofnz(parteReale)} - ${numerofnz(parteImmaginaria)} i"
                )
                return RisultatoEquazione(emptyList(), passi, "Nessuna soluzione reale.")
            }
        }
    }

    /**
     * Risoluzione numerica per gradi superiori al secondo o funzioni generiche.
     * Esplora una griglia di punti, ne cerca i cambi di segno con il metodo di
     * bisezione e i minimi della funzione con la ricerca ternaria.
     */
    private fun numericafnz(funzione: (Double) -> Double?, incognita: String): RisultatoEquazione {
        val griglia = grigliafnz()
        val valori = arrayOfNulls<Double>(griglia.size)
        for (k in griglia.indices) {
            valori[k] = funzione(griglia[k])
        }
        val radiciGrezze = mutableListOf<Double>()
        // Intervals with an undefined end are skipped. An exact zero on the grid is added
        // directly, and a strict sign change starts a bisection.
        for (k in 0 until griglia.size - 1) {
            val sx = valori[k]
            val dx = valori[k + 1]
            if (sx == null || dx == null) continue
            if (sx == 0.0) aggiungifnz(radiciGrezze, griglia[k])
            if (dx == 0.0) aggiungifnz(radiciGrezze, griglia[k + 1])
            if (sx != 0.0 && dx != 0.0 && (sx > 0) != (dx > 0)) {
                val zero = bisezionefnz(funzione, griglia[k], griglia[k + 1])
                if (zero != null) aggiungifnz(radiciGrezze, zero)
            }
        }
        // This finds points where |f| dips without a sign change, as at a root that only touches
        // zero, such as (x-1)^4. minimofnz accepts such a point only if |f| gets small enough
        // there.
        for (k in 1 until griglia.size - 1) {
            val sx = valori[k - 1] ?: continue
            val centro = valori[k] ?: continue
            val dx = valori[k + 1] ?: continue
            if ((centro > 0) == (sx > 0) && (centro > 0) == (dx > 0)
                && abs(centro) < abs(sx) && abs(centro) < abs(dx)
            ) {
                val minimo = minimofnz(funzione, griglia[k - 1], griglia[k + 1])
                if (minimo != null) aggiungifnz(radiciGrezze, minimo)
            }
        }
        // This keeps the 12 roots closest to zero. scala is the largest of their magnitudes, and
        // at least 1.
        val piuVicine = radiciGrezze.sortedBy { abs(it) }.take(12)
        val scala = piuVicine.fold(1.0) { acc, numero -> max(acc, abs(numero)) }
        val radici = piuVicine.map { puliscifnz(it, scala) }.distinct().sorted()
        val passi = mutableListOf<String>()
        passi.add("Equazione di grado superiore al secondo oppure non polinomiale in $incognita.")
        passi.add("Soluzioni cercate per via numerica: cambi di segno e punti di minimo della funzione.")
        if (radici.isEmpty()) {
            return RisultatoEquazione(
                emptyList(),
                passi,
                "Nessuna soluzione reale trovata nell'intervallo esplorato."
            )
        }
        for ((indice, radice) in radici.withIndex()) {
            passi.add("$incognita${indice + 1} = ${numerofnz(radice)}")
        }
        val avviso = if (radiciGrezze.size > radici.size) {
            "Soluzioni approssimate: mostrate le ${radici.size} piu' vicine allo zero, ce ne sono altre."
        } else {
            "Soluzioni approssimate: possono esistere altre soluzioni fuori dall'intervallo esplorato."
        }
        return RisultatoEquazione(radici, passi, avviso)
    }

    /** Griglia di punti per la ricerca delle radici. */
    private fun grigliafnz(): DoubleArray {
        val elenco = mutableListOf<Double>()
        // The grid uses steps of 0.1 on [-100, 100] and steps of 20 on [-10000, 10000], then
        // sparse points from ±5e4 up to ±1e12. Sorting keeps neighbours adjacent for the scans.
        for (k in 0..2000) elenco.add(-100.0 + k * 0.1)
        for (k in 0..1000) elenco.add(-10000.0 + k * 20.0)
        for (esponente in 5..12) {
            val valore = 10.0.pow(esponente)
            elenco.add(-valore)
            elenco.add(-valore / 2.0)
            elenco.add(valore / 2.0)
            elenco.add(valore)
        }
        return elenco.distinct().sorted().toDoubleArray()
    }

    /** Aggiunge una radice se non ce n'e' gia' una vicina, fino a un massimo di 60. */
    private fun aggiungifnz(lista: MutableList<Double>, valore: Double) {
        // Two values count as the same root within max(1, |v|) * 1e-6, so 2.0 and 2.0000015 merge.
        val gia = lista.any { abs(it - valore) <= max(1.0, abs(valore)) * 1e-6 }
        if (gia) return
        // At most 60 raw roots are kept. Once the list is full, a new root takes the place of the
        // one farthest from zero if it is closer, so the roots near zero are never dropped.
        if (lista.size >= 60) {
            val lontana = lista.maxBy { abs(it) }
            if (abs(valore) >= abs(lontana)) return
            lista.remove(lontana)
        }
        lista.add(valore)
    }

    /** Cerca uno zero della funzione tra due punti con segni opposti. */
    private fun bisezionefnz(
        funzione: (Double) -> Double?,
        iniziolato: Double,
        finelato: Double
    ): Double? {
        var inizio = iniziolato
        var fine = finelato
        var fi = funzione(inizio) ?: return null
        val ff = funzione(fine) ?: return null
        // The reference uses the end values as first given. The final check rejects sign changes
        // where |f| stays large, as across a pole like 1/x.
        val riferimento = abs(fi) + abs(ff)
        for (k in 0 until 200) {
            val centro = (inizio + fine) / 2.0
            val fc = funzione(centro) ?: return null
            if (fc == 0.0) return centro
            // Only fi needs updating, because the bracket is kept by comparing against the sign at
            // the left end.
            if ((fi > 0) != (fc > 0)) {
                fine = centro
            } else {
                inizio = centro
                fi = fc
            }
            // The loop stops near double-precision width or after 200 halvings.
            if (abs(fine - inizio) <= max(1.0, abs(centro)) * 1e-15) break
        }
        val centro = (inizio + fine) / 2.0
        val fc = funzione(centro)
        return if (fc == null || abs(fc) > riferimento * 1e-6) null else centro
    }

    /** Cerca un minimo della funzione tra due punti con ricerca ternaria. */
    private fun minimofnz(
        funzione: (Double) -> Double?,
        iniziolato: Double,
        finelato: Double
    ): Double? {
        var inizio = iniziolato
        var fine = finelato
        val fi = funzione(inizio) ?: return null
        val ff = funzione(fine) ?: return null
        val riferimento = abs(fi) + abs(ff)
        for (k in 0 until 200) {
            if (abs(fine - inizio) <= max(1.0, abs(inizio)) * 1e-15) break
            val terzo = (fine - inizio) / 3.0
            val m1 = inizio + terzo
            val m2 = fine - terzo
            val f1 = funzione(m1) ?: return null
            val f2 = funzione(m2) ?: return null
            // This is a ternary search on |f| that assumes a single dip in the interval. The side
            // with the larger |f| is discarded.
            if (abs(f1) <= abs(f2)) {
                fine = m2
            } else {
                inizio = m1
            }
        }
        val centro = (inizio + fine) / 2.0
        val fc = funzione(centro)
        // This limit is tighter than the 1e-6 used in bisection, because a minimum that does not
        // reach zero is not a root.
        return if (fc == null || abs(fc) > riferimento * 1e-8) null else centro
    }
}
