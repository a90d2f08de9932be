/*
 * Holds a fixed colour palette as shared Color values, grouped by role: backgrounds, borders,
 * text, status and buttons.
 */
package it.dortalin.calcolatrice

import androidx.compose.ui.graphics.Color

object Colori {
    /**
     * Each literal is ARGB with alpha FF, so every colour here is fully opaque.
     */
    val sfondoPrincipale = Color(0xFF1E1E26)
    val titlebarPannelli = Color(0xFF2A2A36)
    val areaScura = Color(0xFF16161E)
    val separatoreBordo = Color(0xFF3A3A4A)
    val bordoCampiInput = Color(0xFF4A4A5A)
    val sfondoCampiInput = Color(0xFF2D2D37)
    val testoEtichette = Color(0xFFC8C8D2)
    val testoInput = Color(0xFFB8DEFF)
    val accentoInfo = Color(0xFF64C8FF)
    val notaTestoSecondario = Color(0xFF8CC8FF)
    val statoOk = Color(0xFF64C864)
    val statoErrore = Color(0xFFE05555)
    val statoWarning = Color(0xFFFFB432)
    val bottonePrimario = Color(0xFF149650)
    val bottoneNeutro = Color(0xFF4A4A6A)
}
