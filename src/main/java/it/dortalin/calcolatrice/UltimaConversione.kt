package it.dortalin.calcolatrice

/**
 * Keeps a category name and two Int values; being private, only this file can create it.
 */
private class UltimaConversione(val categoria: String, val da: Int, val a: Int)
