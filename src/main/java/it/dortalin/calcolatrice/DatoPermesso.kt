package it.dortalin.calcolatrice

import android.content.Context

// Modello di un permesso da controllare: verificafnz dice se e stato concesso,
// azionefnz (facoltativa) esegue l'azione per concederlo.
data class DatoPermesso(
    val id: String,
    val etichetta: String,
    val nota: String,
    val necessario: Boolean,
    val verificafnz: (Context) -> Boolean,
    val azionefnz: ((Context) -> Unit)?
)
