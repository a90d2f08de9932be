package it.dortalin.calcolatrice

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * OCR di coordinate geografiche da un'immagine.
 *
 * Usa ML Kit Text Recognition: legge il testo dell'immagine e prova a estrarre
 * una latitudine+longitudine e/o una coordinata UTM.
 */
object OcrCoordinate {

    class Estratto(val latitudine: String, val longitudine: String, val utm: String)

    /**
     * Esegue l'OCR sull'immagine in [immagineuri] e restituisce la coordinata
     * trovata su [onFatto] (null se non riconosciuta). [onErrore] se l'immagine
     * non si riesce a leggere o il riconoscimento fallisce.
     */
    fun leggidaimmaginefnz(
        contesto: Context,
        immagineuri: Uri,
        onFatto: (Estratto?) -> Unit,
        onErrore: () -> Unit,
    ) {
        /**
         * InputImage.fromFilePath throws when the URI cannot be read, so that case also ends in
         * onErrore. Otherwise exactly one of onFatto or onErrore runs later, from the task
         * listeners.
         */
        try {
            val input = InputImage.fromFilePath(contesto, immagineuri)
            val reader = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            reader.process(input)
                .addOnSuccessListener { reader.close(); onFatto(estraifnz(it.text)) }
                .addOnFailureListener { reader.close(); onErrore() }
        } catch (e: Exception) {
            onErrore()
        }
    }

    /**
     * Cerca nel testo una coppia di coordinate: prima in forma UTM (un
     * "fuso+banda easting northing"), altrimenti lat/lon terminate da N/S ed
     * E/O/W, nell'ordine lat lon o lon lat, infine due numeri decimali.
     */
    fun estraifnz(testo: String): Estratto? {
        // Line breaks become spaces, so a UTM value whose parts sit on separate lines comes back
        // without CR/LF.
        val pulito = testo.replace('\n', ' ').replace('\r', ' ')

        // UTM: fuso 1–2 cifre, banda lettera (escluse I/O), easting/northing.
        val utm = Regex("""\d{1,2}\s*[C-HJ-NP-X]\s+\d{3,}(?:[.,]\d+)?\s+\d{3,}(?:[.,]\d+)?""")
            .find(pulito.uppercase())
        // The regex checks only the shape. If dautmfnz rejects the value, the search goes on with
        // lat/lon. Matching runs on uppercased text, so a lowercase band letter still matches.
        if (utm != null && CoordinateGeo.dautmfnz(utm.value) != null) {
            // Empty latitude and longitude mark a UTM-only result.
            return Estratto("", "", utm.value)
        }

        // Sequenze che terminano con N/S (latitudine) o E/O/W (longitudine).
        val tok = Regex("""[0-9][0-9\s.,°'"]*[NSEOWnseow]""").findAll(pulito)
        // Only the first valid token of each kind is kept; later ones are ignored.
        var latTok: String? = null
        var lonTok: String? = null
        for (m in tok) {
            val t = m.value.trim()
            val l = t.last().uppercaseChar()
            when {
                // Every other final letter (E, O, W) is read as longitude.
                l == 'N' || l == 'S' ->
                    if (latTok == null && CoordinateGeo.leggigradifnz(t, true) != null) latTok = t
                else ->
                    if (lonTok == null && CoordinateGeo.leggigradifnz(t, false) != null) lonTok = t
            }
        }
        // A lone latitude or longitude is discarded, and the decimal fallback is tried instead.
        if (latTok != null && lonTok != null) return Estratto(latTok, lonTok, "")

        // Due numeri decimali in ordine lat, lon (fallback).
        val nums = Regex("""-?\d{1,3}[.,]\d+""").findAll(pulito).map { it.value }.toList()
        // Only the first two decimals are tried, always as lat then lon. For example, "45.4642
        // 9.1900" gives lat "45.4642" and lon "9.1900".
        if (nums.size >= 2 && CoordinateGeo.leggigradifnz(nums[0], true) != null &&
            CoordinateGeo.leggigradifnz(nums[1], false) != null
        ) {
            return Estratto(nums[0], nums[1], "")
        }
        return null
    }
}
