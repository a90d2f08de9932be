// Stand-in for Google Play services' Task (not served by the registries here), as far as the ML Kit
// stand-in needs it: the result is delivered once, on the main thread, to every listener, including
// those added after it arrived.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(risultato: T)
}

fun interface OnFailureListener {
    fun onFailure(errore: Exception)
}

class Task<T> {
    private val principale = Handler(Looper.getMainLooper())
    private var finitoflag = false
    private var risultato: T? = null
    private var errore: Exception? = null
    private val successi = mutableListOf<OnSuccessListener<T>>()
    private val fallimenti = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(ascoltatore: OnSuccessListener<T>): Task<T> {
        principale.post {
            successi.add(ascoltatore)
            consegnafnz()
        }
        return this
    }

    fun addOnFailureListener(ascoltatore: OnFailureListener): Task<T> {
        principale.post {
            fallimenti.add(ascoltatore)
            consegnafnz()
        }
        return this
    }

    /** Completes the task from any thread. */
    fun completafnz(valore: T?, problema: Exception?) {
        principale.post {
            risultato = valore
            errore = problema
            finitoflag = true
            consegnafnz()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun consegnafnz() {
        if (!finitoflag) return
        val problema = errore
        if (problema == null) successi.forEach { it.onSuccess(risultato as T) } else fallimenti.forEach { it.onFailure(problema) }
        successi.clear()
        fallimenti.clear()
    }
}
