/*
 * Holds a unit's symbol, name, conversion factor and an offset that defaults to 0.0.
 */
package it.dortalin.calcolatrice

class UnitaMisura(
    val sigla: String,
    val nome: String,
    val fattore: Double,
    val offset: Double = 0.0,
)
