package it.dortalin.calcolatrice

// Riepilogo dei permessi: tutto verde, manca un permesso necessario, e lo stato di ciascuno.
data class StatoPermessi(
    val tuttoverde: Boolean,
    val mancanecessario: Boolean,
    val verdi: Map<String, Boolean>  // verde o no per ciascuna voce
)
