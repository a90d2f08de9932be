/*
 * Creates one calculator state that every caller shares.
 */
@file:JvmName("StatoCalcolatriceKt")

package it.dortalin.calcolatrice

/**
 * Built once when this file's class loads, so expression, memory and history persist.
 */
val glostato = StatoCalcolatrice()
