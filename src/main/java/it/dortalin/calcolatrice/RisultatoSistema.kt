package it.dortalin.calcolatrice

// Risultato prodotto dal risolutore di sistemi.
// Ogni soluzione e una coppia in ordine: prima incognita, seconda incognita.
class RisultatoSistema(
    val soluzioni: List<Pair<Double, Double>>,
    val passaggi: List<String>,
    val avviso: String
)
