package it.dortalin.calcolatrice

/**
 * Keeps a category name and two Int values.
 */
class UltimaConversione(val categoria: String, val da: Int, val a: Int)
