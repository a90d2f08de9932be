package it.dortalin.calcolatrice

import android.app.Application

class MiaApplicazione : Application() {
    override fun onCreate() {
        // Application.onCreate runs once per process before any activity, so later crashes are
        // covered.
        super.onCreate()
        // Installa il gestore dei crash
        GestoreLog.installacrashhandlerfnz(this)
    }
}
