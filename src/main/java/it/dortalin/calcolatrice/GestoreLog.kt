package it.dortalin.calcolatrice

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Traccia di diagnostica opzionale.
 *
 * Quando l'utente la attiva, l'app scrive localmente, in un unico file JSON, un evento per
 * ogni chiamata: data/ora, sessione, versione, procedura, azione, esito e dettaglio.
 *
 * Il file ha un tetto di [massimovoci] eventi; superato il tetto si ruota preservando tutti
 * gli eventi ERRORE/WARN e scartando del blocco più vecchio. È scritto tramite un file
 * temporaneo poi rinominato; un file illeggibile viene copiato a parte e se ne riparte vuoti.
 *
 * Unico punto di scrittura: vedi [scrivilogfnz].
 */
object GestoreLog {

    private const val nomefilelog = "log_nasosancalc.json"
    private const val nomefilelogdanneggiato = "log_nasosancalc_danneggiato.json"
    private const val chiavepreferenzalogattivo = "log_attivo"
    private const val chiavepreferenzaperc = "log_save_path"

    // Tetto di eventi mantenuti nel file; oltre, il ruotamento conserva ERRORE/WARN e il recente.
    private const val massimovoci = 500

    // Id di sessione generato al primo evento del processo (data e ora di quel momento).
    private var sessione: String? = null
    private val formatodataora = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY)

    private fun preferenzefnz(contesto: Context) =
        contesto.getSharedPreferences("impostazioni", Context.MODE_PRIVATE)

    /** File del log attivo nella cartella privata dell'app. */
    private fun filelogfnz(contesto: Context): File = File(contesto.filesDir, nomefilelog)

    /** Archivio del contenuto giudicato danneggiato. */
    private fun filelogdanneggiatofnz(contesto: Context): File =
        File(contesto.filesDir, nomefilelogdanneggiato)

    /** File da usare per esistenza/esporta/salva: il log attivo o, se assente, quello di riserva. */
    private fun fileattivofnz(contesto: Context): File? {
        // The damaged copy stands in only when the active log is missing, so export and save still
        // have something to send.
        val attivo = filelogfnz(contesto)
        if (attivo.exists()) return attivo
        val riserva = filelogdanneggiatofnz(contesto)
        return if (riserva.exists()) riserva else null
    }

    fun fileesistefnz(contesto: Context): Boolean = fileattivofnz(contesto) != null

    /** True se manca il log attivo ma esiste la copia del log danneggiato. */
    fun contenutodanneggiatofnz(contesto: Context): Boolean =
        !filelogfnz(contesto).exists() && filelogdanneggiatofnz(contesto).exists()

    // ---------------------------------------------------------------------------
    // Stato attivo / disattivo (persistito tra i riavvii)
    // ---------------------------------------------------------------------------

    fun logattivofnz(contesto: Context): Boolean =
        preferenzefnz(contesto).getBoolean(chiavepreferenzalogattivo, false)

    fun attivafnz(contesto: Context) {
        preferenzefnz(contesto).edit().putBoolean(chiavepreferenzalogattivo, true).apply()
    }

    fun disattivafnz(contesto: Context) {
        // Disattivando il logging il file non viene eliminato.
        preferenzefnz(contesto).edit().putBoolean(chiavepreferenzalogattivo, false).apply()
    }

    // ---------------------------------------------------------------------------
    // Scrittura eventi
    // ---------------------------------------------------------------------------

    /**
     * Scrive un evento di log. No-op se il logging è spento.
     * [dettaglio] è facoltativo.
     */
    fun scrivilogfnz(
        contesto: Context,
        procedura: String,
        azione: String,
        esito: String,
        dettaglio: String = ""
    ) {
        // The preference is checked first, so a disabled log costs no file access.
        if (!logattivofnz(contesto)) return
        try {
            val voce = JSONObject().apply {
                put("data_ora", formatodataora.format(Date()))
                put("sessione", sessionefnz())
                put("versione", leggiversionefnz(contesto))
                put("procedura", procedura)
                put("azione", azione)
                put("esito", esito)
                put("dettaglio", dettaglio)
            }

            val file = filelogfnz(contesto)
            val elenco = if (file.exists()) {
                try {
                    JSONArray(file.readText())
                } catch (e: Exception) {
                    // Contenuto illeggibile: preserva il corpo per analisi successiva, poi riparti.
                    try {
                        // The damaged body is copied before anything else, because the next write
                        // replaces the main file with a list holding only the new event. Only the
                        // latest damaged body is kept.
                        file.copyTo(filelogdanneggiatofnz(contesto), overwrite = true)
                    } catch (e2: Exception) { /* ignora */ }
                    JSONArray()
                }
            } else {
                JSONArray()
            }

            elenco.put(voce)

            // Scrittura su file temporaneo nella stessa cartella, poi rinomina.
            val temp = File(file.parentFile, "$nomefilelog.tmp")
            temp.writeText(ruotafnz(elenco).toString())
            temp.renameTo(file)
        } catch (e: Exception) {
            // I log non devono mai rompere l'app: eventuale errore di scrittura ignorato.
        }
    }

    /**
     * Se l'elenco supera [massimovoci], scarta i più vecchi preservando tutti gli eventi
     * ERRORE/WARN e il blocco recente. Se non basta, lascia il file al di sopra del tetto.
     */
    private fun ruotafnz(elenco: JSONArray): JSONArray {
        if (elenco.length() <= massimovoci) return elenco
        // Example with 503 events: the recent block starts at index 3, so indices 0 to 2 survive
        // only if their esito is ERRORE or WARN. The result can therefore stay above massimovoci.
        val inizioBloccoRecente = elenco.length() - massimovoci
        val nuovo = JSONArray()
        for (i in 0 until elenco.length()) {
            val voce = elenco.getJSONObject(i)
            val esito = voce.optString("esito")
            val recente = i >= inizioBloccoRecente
            if (recente || esito == "ERRORE" || esito == "WARN") {
                nuovo.put(voce)
            }
        }
        return nuovo
    }

    // ---------------------------------------------------------------------------
    // Metadati
    // ---------------------------------------------------------------------------

    private fun leggiversionefnz(contesto: Context): String = Versione.leggifnz(contesto)

    /**
     * The id is created once per process and reused for every event until the process restarts.
     */
    private fun sessionefnz(): String = sessione ?: formatodataora.format(Date()).also {
        sessione = it
    }

    // ---------------------------------------------------------------------------
    // Crash handler centrale
    // ---------------------------------------------------------------------------

    /**
     * Aggancia un gestore globale per le eccezioni non gestite. Registra (se il logging è
     * attivo), poi passa l'eccezione al gestore originale: il comportamento di chiusura
     * resta invariato.
     */
    fun installacrashhandlerfnz(contesto: Context) {
        // The application context is captured so the global handler does not hold on to an
        // Activity.
        val applicazione = contesto.applicationContext
        val originale = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, erroreUncaught ->
            try {
                // The stack trace is cut to 4000 characters so one crash cannot bloat the file.
                val traccia = erroreUncaught.stackTraceToString().take(4000)
                scrivilogfnz(
                    applicazione,
                    procedura = "crash_handler",
                    azione = "eccezione non gestita",
                    esito = "ERRORE",
                    dettaglio = traccia
                )
            } catch (e: Exception) {
                // Mai rompere la gestione del crash segnalando da qui.
            }
            // The original handler always runs after the logging attempt, even when logging fails,
            // so the usual crash behaviour is kept. If there was no previous handler, nothing
            // further is called.
            originale?.uncaughtException(thread, erroreUncaught)
        }
    }

    fun eliminafnz(contesto: Context) {
        try { filelogfnz(contesto).delete() } catch (e: Exception) { /* ignora */ }
        try { filelogdanneggiatofnz(contesto).delete() } catch (e: Exception) { /* ignora */ }
    }

    // ---------------------------------------------------------------------------
    // Percorso di salvataggio in autonomia
    // ---------------------------------------------------------------------------

    fun impostapercorsosalvataggiofnz(contesto: Context, uristring: String) {
        preferenzefnz(contesto).edit().putString(chiavepreferenzaperc, uristring).apply()
    }

    /** Restituisce l'URI salvato se valido (permesso di scrittura ancora presente), altrimenti null. */
    fun percorsosalvataggiovalidofnz(contesto: Context): Uri? {
        val sp = preferenzefnz(contesto)
        // An empty string stands for no saved path.
        val str = sp.getString(chiavepreferenzaperc, "") ?: ""
        if (str.isEmpty()) return null
        val uri = Uri.parse(str)
        val permessioni = contesto.contentResolver.persistedUriPermissions
        // Only a persisted grant that includes write access counts. A URI saved without taking a
        // persistable permission always yields null.
        val haPermesso = permessioni.any { p ->
            p.uri == uri && p.isWritePermission
        }
        return if (haPermesso) uri else null
    }

    // ---------------------------------------------------------------------------
    // Salvataggio in autonomia
    // ---------------------------------------------------------------------------

    fun salvainsaffnz(contesto: Context, cartellauri: Uri): Boolean {
        return try {
            val fonte = fileattivofnz(contesto) ?: return false
            val cartella = DocumentFile.fromTreeUri(contesto, cartellauri) ?: return false
            // Rimuovi eventuale file preesistente con lo stesso nome (sovrascrivi)
            cartella.findFile(fonte.name)?.delete()
            val nuovo = cartella.createFile("application/json", fonte.name) ?: return false
            contesto.contentResolver.openOutputStream(nuovo.uri)?.use { stream ->
                fonte.inputStream().use { it.copyTo(stream) }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    // ---------------------------------------------------------------------------
    // Esportazione
    // ---------------------------------------------------------------------------

    /**
     * Apre il selettore di condivisione di Android per esportare il file di log.
     * Restituisce true se il file esiste e il selettore è stato lanciato.
     */
    fun esportafnz(contesto: Context): Boolean {
        val file = fileattivofnz(contesto) ?: return false

        return try {
            // The authority must match a FileProvider declared for packageName.fileprovider.
            // Otherwise the exception is caught and false is returned.
            val uri = FileProvider.getUriForFile(
                contesto,
                "${contesto.packageName}.fileprovider",
                file
            )
            val intento = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                putExtra(Intent.EXTRA_STREAM, uri)
                // This gives the receiving app read access to the content URI of the private file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val scelta = Intent.createChooser(intento, "Condividi log").apply {
                // NEW_TASK lets the chooser start from a context that is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            contesto.startActivity(scelta)
            true
        } catch (e: Exception) {
            false
        }
    }
}
