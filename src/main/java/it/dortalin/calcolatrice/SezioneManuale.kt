package it.dortalin.calcolatrice

// Sezione del manuale interno mostrata dall'applicazione.
private data class SezioneManuale(
    val id: String,
    val titolo: String,
    val contenuto: String
)
