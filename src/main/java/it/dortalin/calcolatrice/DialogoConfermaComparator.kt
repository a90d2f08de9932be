package it.dortalin.calcolatrice

// Ordina i bottoni di conferma secondo l'ordine del loro ruolo
class DialogoConfermaComparator : Comparator<BottoneConferma> {
    override fun compare(
        s1: BottoneConferma,
        s2: BottoneConferma
    ): Int {
        // Equal roles give 0, so a stable sort keeps their order.
        return compareValues(ordineruolofnz(s1.ruolo), ordineruolofnz(s2.ruolo))
    }
}
