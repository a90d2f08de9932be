package it.dortalin.calcolatrice

// Errore tipizzato di un calcolo, con un messaggio leggibile
class ErroreCalcolo(messaggio: String) : Exception(messaggio)
