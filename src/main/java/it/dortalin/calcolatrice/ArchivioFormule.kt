package it.dortalin.calcolatrice

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Persistenza delle formule. Le formule predefinite vengono inserite la prima volta e, da lì
 * in poi, sono normali formule modificabili (editabili, eliminabili, duplicabili).
 */
class ArchivioFormule(contesto: Context) {

    /**
     * The application context keeps this archive from holding on to an Activity that created it.
     */
    private val pref: SharedPreferences = contesto.applicationContext.getSharedPreferences("formule", Context.MODE_PRIVATE)

    /**
     * The whole archive is one preference string, one formula per line, so every change rewrites
     * the full list.
     */
    private var testoelenco: String
        get() = pref.getString("elenco", "") ?: ""
        set(valore) = pref.edit { putString("elenco", valore) }

    /** Elenco delle formule, popolato con le predefinite al primo avvio. */
    fun elencofnz(): List<Formula> {
        // The flag is set only after the defaults are written. Deleting every formula later never
        // brings the defaults back.
        if (!pref.getBoolean("avviata", false)) {
            scrivifnz(predefinitefnz())
            pref.edit { putBoolean("avviata", true) }
        }
        // Lines that darigafnz rejects are dropped without error, so a malformed stored line
        // disappears at the next write.
        return testoelenco.split("\n").mapNotNull { Formula.darigafnz(it) }
    }

    fun scrivifnz(lista: List<Formula>) {
        testoelenco = lista.joinToString("\n") { it.rigafnz() }
    }

    /** Salva una formula: se l'indice esiste la sostituisce, altrimenti la aggiunge in coda. */
    fun salvafnz(indice: Int, formula: Formula) {
        val lista = elencofnz().toMutableList()
        // An out-of-range index such as -1 appends instead of replacing.
        if (indice in lista.indices) lista[indice] = formula else lista.add(formula)
        scrivifnz(lista)
    }

    fun eliminafnz(indice: Int) {
        val lista = elencofnz().toMutableList()
        if (indice in lista.indices) {
            lista.removeAt(indice)
            scrivifnz(lista)
        }
    }

    fun duplicafnz(indice: Int) {
        val lista = elencofnz().toMutableList()
        if (indice in lista.indices) {
            val f = lista[indice]
            // The copy goes right after the original, so every later index moves up by one.
            lista.add(indice + 1, Formula(f.nome + " copia", f.equazioni))
            scrivifnz(lista)
        }
    }

    /** Esporta tutte le formule in un testo a righe. */
    fun esportafnz(): String = elencofnz().joinToString("\n") { it.rigafnz() }

    /**
     * Importa formule da un testo a righe (lo stesso formato dell'esportazione). Ignora quelle
     * che hanno già lo stesso nome, e non perde mai quelle esistenti. Restituisce quante aggiunte.
     */
    fun importafnz(testo: String): Int {
        val lista = elencofnz().toMutableList()
        var aggiunte = 0
        for (riga in testo.split("\n")) {
            val f = Formula.darigafnz(riga) ?: continue
            // Names must match exactly. A repeated name inside the imported text is skipped too,
            // because lista already holds the first one.
            if (lista.none { it.nome == f.nome }) {
                lista.add(f)
                aggiunte++
            }
        }
        // Nothing is written when nothing was added.
        if (aggiunte > 0) scrivifnz(lista)
        return aggiunte
    }

    /** Sostituisce l'elenco con le sole formule predefinite. */
    fun ripristinafnz() {
        // The "avviata" flag stays true, so this only replaces the list.
        scrivifnz(predefinitefnz())
    }

    companion object {
        /** Nomi delle formule predefinite, calcolati una volta sola. */
        val nomipredefiniti: Set<String> by lazy { predefinitefnz().map { it.nome }.toSet() }

        fun predefinitefnz(): List<Formula> = listOf(
            Formula("Sfera: volume e raggio", listOf("V = 4/3*pi*r^3")),
            Formula("Cubo: volume e lato", listOf("V = lato^3")),
            Formula("Cilindro: volume, raggio, altezza", listOf("V = pi*r^2*h")),
            Formula("Cono: volume, raggio, altezza", listOf("V = pi*r^2*h/3")),
            Formula("Scala stampa 3D da volume", listOf("scala = (Vnuovo/Vattuale)^(1/3)")),
            Formula("Scala stampa 3D da misura", listOf("scala = misuranuova/misuraattuale")),
            Formula("Scala in percentuale", listOf("percento = 100*scala")),
            Formula("Retta", listOf("y = m*x + q")),
            Formula("Parabola", listOf("y = a*x^2 + b*x + c")),
            Formula("Primo grado di esempio", listOf("2*x + 5 = 11")),
            Formula("Sistema di esempio", listOf("x + y = 10", "x - y = 2")),
        )
    }
}
