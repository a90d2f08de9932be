package it.dortalin.calcolatrice

/** Un bottone-azione con il suo testo, il ruolo e l'azione da eseguire. */
class BottoneConferma(
    val testo: String,
    val ruolo: RuoloBottone,
    val azione: () -> Unit,
)
