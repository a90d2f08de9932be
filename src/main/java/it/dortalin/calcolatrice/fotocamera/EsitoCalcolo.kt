package it.dortalin.calcolatrice.fotocamera

// Contiene l'esito numerico o il messaggio di errore del calcolo.
class EsitoCalcolo(
    var riuscito: Boolean = false,
    var testo: String = ""
)
