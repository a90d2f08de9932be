package it.dortalin.calcolatrice

// Ruolo di un bottone.
enum class RuoloBottone {
    /**
     * Declaration order fixes each constant's ordinal and the order of entries.
     */
    ANNULLA,
    DISTRUTTIVO,
    SECONDARIO,
    CONFERMA
}
