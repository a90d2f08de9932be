/*
 * Loads saved euro-based exchange rates from the "valute" preferences into Compose state and
 * refreshes them from the public ECB daily XML dataset. aggiornafnz downloads and parses the XML
 * on a worker thread, then posts the result to the main looper. There it replaces tassi and
 * datacambi, saves both, and updates messaggio. categoriafnz turns whatever rates are current into
 * a "Valute" category whose factors convert each currency to euros.
 */
package it.dortalin.calcolatrice

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Xml
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.concurrent.thread
import java.net.HttpURLConnection
import java.net.URL
import org.xmlpull.v1.XmlPullParser

// Valute: scarico i cambi di riferimento giornalieri della BCE e li salvo
// nelle preferenze, così restano disponibili anche senza rete.
class Valute(contesto: Context) {

    /**
     * Key "tassi" stores "CODE=rate" pairs joined by ";", and key "data" stores the rates' date
     * string; both are rewritten only after a successful download.
     */
    private val pref = contesto.applicationContext
        .getSharedPreferences("valute", Context.MODE_PRIVATE)
    /**
     * Rates per currency code against the euro; being Compose state, UI reading it recomposes when
     * a download replaces the map.
     */
    var tassi by mutableStateOf(leggisalvatifnz())
    var datacambi by mutableStateOf(pref.getString("data", "") ?: "")
    var messaggio by mutableStateOf("")  // esito/descrizione dei cambi
    /**
     * Cleared only inside the block posted to the main looper, so calls made while a download runs
     * return immediately.
     */
    private var inaggiornamentoflag = false

    // Numero di tentativi di scaricamento e timeout di connessione e lettura.
    private val tentativimassimi = 2
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private val attesamillisecondi = 8000
    // Indirizzo pubblico del dataset BCE; la proprieta' di sistema valute.indirizzo lo sostituisce.
    private val indirizzo = System.getProperty("valute.indirizzo")
        ?: "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml"

    /**
     * Runs after the property initialisers above, so descrizionefnz already sees the saved tassi
     * and datacambi.
     */
    init { messaggio = descrizionefnz() }

    /**
     * "USD=1.08;GBP=0.85" gives {USD=1.08, GBP=0.85}; pieces without exactly one "=", or with a
     * non-numeric or non-positive value, are skipped, and an empty string yields an empty map.
     */
    private fun leggisalvatifnz(): Map<String, Double> {
        val salvataggio = pref.getString("tassi", "") ?: ""
        val elaborazione = mutableMapOf<String, Double>()
        for (riga in salvataggio.split(";")) {
            val spacchettato = riga.split("=")
            if (spacchettato.size != 2) continue
            val importo = spacchettato[1].toDoubleOrNull() ?: continue
            if (importo > 0) elaborazione[spacchettato[0]] = importo
        }
        return elaborazione
    }

    /**
     * A date with three dash-separated parts, year-month-day, is shown as day/month/year; any
     * other shape is shown unchanged.
     */
    private fun descrizionefnz(): String {
        if (tassi.isEmpty()) return "Cambi non ancora scaricati."
        val spacchettato = datacambi.split("-")
        val data = if (spacchettato.size == 3) "${spacchettato[2]}/${spacchettato[1]}/${spacchettato[0]}" else datacambi
        return "Cambi di riferimento BCE del $data"
    }

    // Scarica i cambi in un thread separato e aggiorna lo stato sul thread
    // principale; ignora le richieste mentre un aggiornamento è in corso.
    fun aggiornafnz() {
        if (inaggiornamentoflag) return
        inaggiornamentoflag = true
        messaggio = "Aggiornamento cambi in corso..."
        // State changes must happen on the main thread, so the worker hands its result to this
        // Handler.
        val ui = Handler(Looper.getMainLooper())

        thread {
            var nuovitassi: Map<String, Double>? = null
            var nuovadata = ""
            var tentativi = 0
            // Stops at the first attempt that yields rates, or after tentativimassimi attempts; an
            // exception only ends the current attempt.
            while (nuovitassi == null && tentativi < tentativimassimi) {
                tentativi++
                var connessione: HttpURLConnection? = null
                try {
                    connessione = URL(indirizzo).openConnection() as HttpURLConnection
                    connessione.connectTimeout = attesamillisecondi
                    connessione.readTimeout = attesamillisecondi

                    val elaborazione = mutableMapOf<String, Double>()
                    connessione.inputStream.use { flusso ->
                        val lettura = Xml.newPullParser()
                        lettura.setInput(flusso, "UTF-8")
                        var evento = lettura.eventType
                        while (evento != XmlPullParser.END_DOCUMENT) {
                            if (evento == XmlPullParser.START_TAG && lettura.name == "Cube") {
                                val valuta = lettura.getAttributeValue(null, "currency")
                                val cambio = lettura.getAttributeValue(null, "rate")
                                val data = lettura.getAttributeValue(null, "time")
                                if (valuta != null && cambio != null) {
                                    // Unparsable or non-positive rates are dropped, so the 1/rate
                                    // in categoriafnz never divides by zero.
                                    cambio.toDoubleOrNull()?.takeIf { it > 0 }
                                        ?.let { elaborazione[valuta] = it }
                                }
                                if (data != null) nuovadata = data
                            }
                            evento = lettura.next()
                        }
                    }
                    // With no rates parsed, nuovitassi stays null and another attempt follows; EUR
                    // is added as 1.0 because all rates are per euro.
                    if (elaborazione.isNotEmpty()) {
                        elaborazione["EUR"] = 1.0
                        nuovitassi = elaborazione
                    }
                } catch (_: Exception) {
                } finally {
                    connessione?.disconnect()
                }
            }
            // These read-only copies let the posted block smart-cast risultato to non-null.
            val risultato = nuovitassi
            val risultatodata = nuovadata
            ui.post {
                if (risultato != null) {
                    tassi = risultato
                    datacambi = risultatodata
                    // Written in the same format that leggisalvatifnz parses.
                    pref.edit()
                        .putString("tassi", risultato.entries.joinToString(";") { "${it.key}=${it.value}" })
                        .putString("data", risultatodata)
                        .apply()
                    messaggio = descrizionefnz()
                } else {
                    // On failure, previously loaded rates stay in use, and the message says the
                    // refresh failed.
                    messaggio = if (tassi.isEmpty()) "Cambi non disponibili: controlla la connessione."
                    else descrizionefnz() + " (aggiornamento non riuscito)"
                }
                inaggiornamentoflag = false
            }
        }
    }

    private fun nomevalutafnz(codice: String): String = when (codice) {
        "EUR" -> "Euro"; "USD" -> "Dollaro USA"; "GBP" -> "Sterlina"
        "CHF" -> "Franco svizzero"; "JPY" -> "Yen"; "CNY" -> "Yuan"
        "CAD" -> "Dollaro canadese"; "AUD" -> "Dollaro australiano"
        else -> "Valuta"
    }

    /**
     * Known codes present in tassi come first, in the fixed order of priorita, then the rest
     * alphabetically: {AUD, USD, SEK, EUR} gives EUR, USD, AUD, SEK. With no rates, only EUR is
     * listed.
     */
    fun categoriafnz(): CategoriaUnita {
        val priorita = listOf("EUR", "USD", "GBP", "CHF", "JPY")
        val siglefinali = if (tassi.isEmpty()) listOf("EUR")
            else priorita.filter { tassi.containsKey(it) } + tassi.keys.filter { it !in priorita }.sorted()
        // With USD at 1.08, fattore is 1/1.08 ≈ 0.926 euro; EUR, or a missing rate, gives 1.0.
        val elencofinale = siglefinali.map { sigla ->
            // Il fattore converte all’euro (valuta base): 1 unita della valuta
            // = 1/tasso euro.
            UnitaMisura(sigla, nomevalutafnz(sigla), fattore = 1.0 / (tassi[sigla] ?: 1.0))
        }
        return CategoriaUnita("Valute", elencofinale)
    }
}
