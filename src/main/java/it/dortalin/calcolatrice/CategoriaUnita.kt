package it.dortalin.calcolatrice

/**
 * Rappresenta una categoria di unità convertibili: un nome visualizzato e un elenco di unità.
 */
class CategoriaUnita(val nome: String, val unita: List<UnitaMisura>)
