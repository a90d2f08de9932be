package it.dortalin.calcolatrice

// Sezione del manuale interno mostrata dall'applicazione.
data class SezioneManuale(
    val id: String,
    val titolo: String,
    val contenuto: String
)
