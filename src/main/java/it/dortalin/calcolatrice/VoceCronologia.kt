/*
 * Pairs an expression string with its result string as one immutable entry.
 */
package it.dortalin.calcolatrice

class VoceCronologia(val espressione: String, val risultato: String)
