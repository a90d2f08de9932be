package it.dortalin.calcolatrice

/**
 * Una formula salvata: nome e una o più equazioni.
 *
 * Le equazioni sono in forma "testa=coda". Una sola equazione è una formula
 * normale; due o più equazioni formano un sistema.
 */
class Formula(val nome: String, val equazioni: List<String>) {

    /**
     * The formula counts as a system only when it has at least two equations.
     */
    val sistemaflag: Boolean get() = equazioni.size > 1

    fun variabilifnz(): List<String> {
        // An ordered set merges variables shared between equations and keeps the order in which
        // they are first seen.
        val insieme = linkedSetOf<String>()
        for (equazione in equazioni) {
            insieme.addAll(MotoreCalcolo.variabilifnz(equazione))
        }
        return insieme.toList()
    }

    fun testofnz(): String = equazioni.joinToString("   e   ")

    /** Riga compatta: nome|eq1|eq2|... */
    fun rigafnz(): String = (listOf(nome) + equazioni).joinToString("|")

    companion object {

        /**
         * Costruisce una formula a partire da una riga (nome più una o due equazioni);
         * restituisce null se illeggibile.
         */
        fun darigafnz(riga: String): Formula? {
            // Empty fields are dropped after trimming, so "nome||a=b" is read as a name plus one
            // equation.
            val parti = riga.split("|").map { it.trim() }.filter { it.isNotEmpty() }
            // A row must be the name plus one or two equations. Rows with three or more equations
            // are rejected.
            if (parti.size < 2 || parti.size > 3) return null
            val equazioni = parti.drop(1)
            if (!equazioni.all { it.contains('=') }) return null
            return Formula(parti[0], equazioni)
        }

        /** Ripulisce il testo togliendo separatori e a capo, per usarlo come parte di una riga. */
        fun puliscifnz(testo: String): String =
            testo.replace('|', ' ').replace('\n', ' ').trim()
    }
}
