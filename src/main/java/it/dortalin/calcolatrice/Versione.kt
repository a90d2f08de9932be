package it.dortalin.calcolatrice

import android.content.Context
import org.json.JSONObject

// Legge il numero di versione da assets/app.json; dopo la prima lettura
// riuscita il valore resta in cache.
object Versione {
    private var versionecache = ""

    fun leggifnz(contesto: Context): String {
        // An empty result is never cached, so a missing file or key is read again on every call.
        if (versionecache.isNotEmpty()) return versionecache
        return try {
            val testo = contesto.assets.open("app.json").bufferedReader().use { it.readText() }
            // optString returns "" when "versione" is absent.
            JSONObject(testo).optString("versione", "").also { versionecache = it }
        } catch (_: Exception) {
            // Senza versione si restituisce una stringa vuota.
            ""
        }
    }
}
