package it.dortalin.calcolatrice

// Risultato prodotto dal risolutore di equazioni.
class RisultatoEquazione(
    val soluzioni: List<Double>,
    val passaggi: List<String>,
    val avviso: String
)
