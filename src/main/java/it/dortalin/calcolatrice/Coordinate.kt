/*
 * Shows a coordinates screen where point A is typed as latitude/longitude or as UTM, or filled
 * from a camera photo, and an optional point B adds distance and initial direction. All text lives
 * in Compose state, and each recomposition re-parses it through CoordinateGeo, so results follow
 * every keystroke with no separate compute step. The camera button writes its reading into the
 * same state the text fields edit. Parsing failures come back as null, which hides the results and
 * turns on a field's error flag only when that field is non-empty.
 */
package it.dortalin.calcolatrice

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File

/**
 * Schermata Coordinate - LATITUDINE/LONGITUDINE/UTM per un punto A e, facoltativo, distanza
 * fra A e un punto B.
 * Le coordinate si scrivono a mano, oppure si riprendono dalla fotocamera: se la foto mostra
 * l'UTM la zona non va indovinata. La lettura dalle foto vive in [OcrCoordinate].
 */
@Composable
fun SchermataCoordinate(modifier: Modifier = Modifier) {
    // Plain remember keeps these texts across recompositions only, so recreating the activity, for
    // example on rotation, clears them.
    var testoLatA by remember { mutableStateOf("") }
    var testoLonA by remember { mutableStateOf("") }
    var testoLatB by remember { mutableStateOf("") }
    var testoLonB by remember { mutableStateOf("") }
    val colori = MaterialTheme.colorScheme

    val contesto = LocalContext.current
    var testoUtm by remember { mutableStateOf("") }
    // Punto A dalle caselle latitudine/longitudine, oppure da quelle dell'UTM (WGS84).
    val latAlettura = CoordinateGeo.leggigradifnz(testoLatA, true)
    val lonAlettura = CoordinateGeo.leggigradifnz(testoLonA, false)
    // Parsing is skipped for an empty UTM text, so an empty box gives null without being flagged
    // as an error.
    val daUtm = if (testoUtm.isNotEmpty()) CoordinateGeo.dautmfnz(testoUtm) else null
    val latA = if (daUtm != null && (latAlettura == null || lonAlettura == null)) daUtm.first else latAlettura
    val lonA = if (daUtm != null && (latAlettura == null || lonAlettura == null)) daUtm.second else lonAlettura
    val latB = CoordinateGeo.leggigradifnz(testoLatB, true)
    val lonB = CoordinateGeo.leggigradifnz(testoLonB, false)

    Column(
        modifier.verticalScroll(rememberScrollState()).padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Formati: 45.4642 | 45°27'51\"N | 45 27.852 N. Sud = S, ovest = O o W.", color = colori.onSurfaceVariant)
        // Fotocamera: legge dalla foto del punto latitudine, longitudine e/o UTM.
        if (contesto is ComponentActivity) {
            FotocameraCoordinate(onEstratto = { e ->
                if (e.utm.isNotEmpty()) {
                    // Only the UTM box is rewritten here, and any latitude/longitude already typed
                    // that still parses keeps precedence over it.
                    testoUtm = e.utm                       // UTM: la zona non va indovinata
                } else {                                   // latitudine/longitudine nelle stesse caselle del testo
                    testoLatA = e.latitudine
                    testoLonA = e.longitudine
                }
            })
        }
        // latA can come from the UTM, so an unreadable latitude text is not flagged while a valid
        // UTM supplies point A.
        CampoCoordinata("Punto A - latitudine", testoLatA, latA == null && testoLatA.isNotEmpty()) { testoLatA = it }
        CampoCoordinata("Punto A - longitudine", testoLonA, lonA == null && testoLonA.isNotEmpty()) { testoLonA = it }
        CampoCoordinata("Punto A - oppure UTM (es. 32T 514839 5034473)", testoUtm, daUtm == null && testoUtm.isNotEmpty()) { testoUtm = it }

        if (latA != null && lonA != null) {
            // A null result means the point lies outside UTM coverage, and the fixed text below
            // replaces the zone string.
            val utm = CoordinateGeo.versoutmfnz(latA, lonA)
            Text("UTM (WGS84): " + (if (utm != null) CoordinateGeo.utmtestofnz(utm) else "fuori copertura (80S - 84N)"), color = colori.onSurface)
            Text("Decimali: ${CoordinateGeo.decimalifnz(latA)}, ${CoordinateGeo.decimalifnz(lonA)}", color = colori.onSurface)
            Text(
                "Gradi, minuti, secondi: ${CoordinateGeo.gradiminutisecondifnz(latA, true)}  ${CoordinateGeo.gradiminutisecondifnz(lonA, false)}",
                color = colori.onSurface,
            )
            Text(
                "Gradi e minuti decimali: ${CoordinateGeo.gradiminutidecimalifnz(latA, true)}  ${CoordinateGeo.gradiminutidecimalifnz(lonA, false)}",
                color = colori.onSurface,
            )
        }

        Text("Distanza dal punto B (facoltativo)", color = colori.onSurfaceVariant)
        CampoCoordinata("Punto B - latitudine", testoLatB, latB == null && testoLatB.isNotEmpty()) { testoLatB = it }
        CampoCoordinata("Punto B - longitudine", testoLonB, lonB == null && testoLonB.isNotEmpty()) { testoLonB = it }
        if (latA != null && lonA != null && latB != null && lonB != null) {
            // Distance is in kilometres, and the miles and nautical miles come from dividing by
            // 1.609344 and 1.852. For example, 100 km shows about 62.137 mi and 53.996 mn.
            val km = CoordinateGeo.distanzakmfnz(latA, lonA, latB, lonB)
            Text(
                "Distanza: ${FormatoNumero.mostrafnz(FormatoNumero.internofnz(km, 8))} km" +
                    " (${FormatoNumero.mostrafnz(FormatoNumero.internofnz(km / 1.609344, 8))} mi," +
                    " ${FormatoNumero.mostrafnz(FormatoNumero.internofnz(km / 1.852, 8))} mn)",
                color = colori.onSurface,
            )
            Text(
                "Direzione iniziale: ${FormatoNumero.mostrafnz(FormatoNumero.internofnz(CoordinateGeo.direzionefnz(latA, lonA, latB, lonB), 5))}°",
                color = colori.onSurface,
            )
        }
    }
}

/** Una casella coordinate a tutta larghezza; [erroreflag] la segna in errore. */
@Composable
private fun CampoCoordinata(etichetta: String, valore: String, erroreflag: Boolean, onCambio: (String) -> Unit) {
    // Holds no state of its own: the caller's onCambio writes each edit back into the screen state
    // that the value comes from.
    OutlinedTextField(
        value = valore,
        onValueChange = onCambio,
        modifier = Modifier.fillMaxWidth().gestiscitastierafnz(),
        label = { Text(etichetta) },
        isError = erroreflag,
        singleLine = true,
    )
}

/**
 * Bottone fotocamera: legge dalla foto del punto latitudine, longitudine e/o UTM (vedi
 * [OcrCoordinate]) e passa i valori ai campi.
 */
@Composable
private fun FotocameraCoordinate(onEstratto: (OcrCoordinate.Estratto) -> Unit) {
    val contesto = LocalContext.current
    var messaggio by remember { mutableStateOf("") }
    // Remembered so the same cache file and URI are reused for every photo, and each shot
    // overwrites coord.jpg. getUriForFile throws if the authority or the directory is not declared
    // for the FileProvider.
    val uri: Uri = remember {
        val dir = File(contesto.cacheDir, "fotocamera").apply { mkdirs() }
        FileProvider.getUriForFile(contesto, contesto.packageName + ".fileprovider", File(dir, "coord.jpg"))
    }
    // ok is true only when the camera saved the picture, so a cancelled shot leaves the message
    // unchanged.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            messaggio = "Lettura in corso..."
            // The first callback receives null when no coordinate is recognised, and it clears the
            // message only on success. The second callback reports a failure to read the image.
            OcrCoordinate.leggidaimmaginefnz(contesto, uri,
                { e -> if (e != null) { onEstratto(e); messaggio = "" } else messaggio = "Nessuna coordinata riconosciuta nella foto." },
                { messaggio = "Lettura della foto non riuscita." },
            )
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        OutlinedButton(onClick = { launcher.launch(uri) }) { iconaFotocamera(); Spacer(Modifier.size(6.dp)); Text("Fotografa la coordinata (rilievo)") }
        if (messaggio.isNotEmpty()) Text(messaggio, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }
}
