/*
 * Builds the unit conversion screen: a scrollable bar of category names, a row of recently used
 * conversions, and below them either a coordinate screen, an electrical screen or a generic unit
 * converter for the chosen category. The names come from CatalogoUnita and the currency category
 * built by Valute, reordered by the order string kept in Impostazioni. The selected category, the
 * starting from/to indices and a counter are held in Compose state; tapping a category or a recent
 * entry rewrites them, and ConvertitoreUnita receives them as initial values. When the converter
 * reports a used value, that value goes to StatoCalcolatrice and scheda is set to 0; when it
 * reports a registration, the recent list is reread from Impostazioni.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Lists the category names before any saved ordering, with the three names that are not plain
 * CatalogoUnita categories appended at the end.
 */
fun nomiconversionibasefnz(): List<String> =
    CatalogoUnita.categoriefnz().map { it.nome } + listOf("Valute", "Coordinate", "Elettrico")

/**
 * Puts the names from the ";"-separated saved order first, in saved order, then the remaining base
 * names in base order; for example base [A, B, C] with saved "C;X;A" gives [C, A, B], since X is
 * not in base and is dropped.
 */
fun ordinaconversionifnz(base: List<String>, salvato: String): List<String> {
    // Empty pieces, such as those from an empty string or a trailing ";", are ignored, as are
    // names that are no longer in base.
    val presenti = salvato.split(";").filter { it.isNotEmpty() && it in base }
    return presenti + base.filterNot { it in presenti }
}

/**
 * Draws a 14dp chevron from two 3-pixel lines meeting at mid height; with destra the tip is at 70%
 * of the width and the open ends at 35%, so it points right, otherwise the x positions are
 * mirrored so it points left.
 */
@Composable
private fun FrecciaScorri(destra: Boolean, colore: Color) {
    Canvas(modifier = Modifier.size(14.dp)) {
        val x1 = size.width * if (destra) 0.35f else 0.65f
        val x2 = size.width * if (destra) 0.7f else 0.3f
        val y1 = size.height * 0.2f
        val yMetà = size.height * 0.5f
        val y2 = size.height * 0.8f
        drawLine(colore, Offset(x1, y1), Offset(x2, yMetà), strokeWidth = 3f)
        drawLine(colore, Offset(x2, yMetà), Offset(x1, y2), strokeWidth = 3f)
    }
}

@Composable
fun SchermataConversioni(stato: StatoCalcolatrice, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Settings and currency objects are created once when the screen enters composition and reused
    // across recompositions.
    val impostazioni = remember { Impostazioni(context) }
    val valute = remember { Valute(context) }
    // Keyed on Unit, so the currency refresh is launched only once, when the screen enters
    // composition.
    LaunchedEffect(Unit) { valute.aggiornafnz() }
    // Recomputed whenever valute.tassi changes, so the currency category follows newly loaded
    // rates.
    val categorie = remember(valute.tassi) {
        CatalogoUnita.categoriefnz() + valute.categoriafnz()
    }
    // The base list always contains "Coordinate" and "Elettrico", so it is never empty and
    // nomi.first() below cannot fail.
    val nomi = remember(valute.tassi, impostazioni.ordineconversioni) {
        ordinaconversionifnz(
            categorie.map { it.nome } + listOf("Coordinate", "Elettrico"),
            impostazioni.ordineconversioni
        )
    }
    // Initialised only once; a later change to nomi does not move the selection.
    var categoriaSelezionata by remember { mutableStateOf(nomi.first()) }
    // Both indices stay at -1 until a recent conversion is tapped.
    var indiceDa by remember { mutableIntStateOf(-1) }
    var indiceA by remember { mutableIntStateOf(-1) }
    var contatore by remember { mutableIntStateOf(0) }
    // Held in local state so onRegistrato can refresh the recent row by rereading Impostazioni.
    var ultimeConversioniState by remember { mutableStateOf(impostazioni.ultimeconversioni) }
    val colorScheme = MaterialTheme.colorScheme
    // Formato salvato: "categoria|da|a" separati da ";"
    val ultime = ultimeConversioniState.split(";").mapNotNull { stored ->
        val parti = stored.split("|")
        // Entries without exactly three parts are skipped; an empty saved string splits into a
        // single empty entry and so yields no recent conversions. For example "X|0|2" becomes
        // category X with da 0 and a 2.
        if (parti.size != 3) null
        else {
            val da = parti[1].toIntOrNull()
            val a = parti[2].toIntOrNull()
            // An index that is not an integer drops the whole entry.
            if (da == null || a == null) null else UltimaConversione(parti[0], da, a)
        }
    }

    Column(modifier = modifier.padding(horizontal = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Barra categorie tra le frecce di scorrimento
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FrecciaScorri(destra = false, colore = colorScheme.onSurfaceVariant)
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(nomi) { nome ->
                    val selezionata = nome == categoriaSelezionata
                    Text(
                        text = nome,
                        color = if (selezionata) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clickable {
                            // Changing category clears both indices back to their starting value
                            // -1 and resets contatore to 0.
                            categoriaSelezionata = nome
                            indiceDa = -1
                            indiceA = -1
                            contatore = 0
                        }
                    )
                }
            }
            FrecciaScorri(destra = true, colore = colorScheme.onSurfaceVariant)
        }
        // Riga delle ultime conversioni usate
        if (ultime.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(ultime) { ultima ->
                    val categoria = categorie.firstOrNull { it.nome == ultima.categoria }
                    // Tapping is enabled only when the name is found in categorie; categorie holds
                    // neither "Coordinate" nor "Elettrico", so a recent entry with one of those
                    // names, or with a category no longer present, is shown but cannot be tapped.
                    Text(
                        text = ultima.categoria,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clickable(enabled = categoria != null) {
                            categoriaSelezionata = ultima.categoria
                            indiceDa = ultima.da
                            indiceA = ultima.a
                            // Incrementing gives ConvertitoreUnita a new contatore on every tap, even
                            // when the same entry is tapped twice.
                            contatore++
                        }
                    )
                }
            }
        }
        // The currency status message appears only while the currency category is selected.
        if (categoriaSelezionata == "Valute") {
            Text(valute.messaggio, color = colorScheme.onSurfaceVariant)
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Coordinate and Elettrico have their own screens; every other name goes to the
            // generic converter, which falls back to the first category when the name is not in
            // categorie. onUsa hands the converted value to stato and sets scheda to 0, and
            // onRegistrato rereads the recent list so the row above updates.
            when (categoriaSelezionata) {
                "Coordinate" -> SchermataCoordinate(modifier = Modifier.fillMaxSize())
                "Elettrico" -> SchermataElettrica(modifier = Modifier.fillMaxSize())
                else -> ConvertitoreUnita(
                    categoria = categorie.firstOrNull { it.nome == categoriaSelezionata }
                        ?: categorie[0],
                    impostazioni = impostazioni,
                    dainiziale = indiceDa,
                    ainiziale = indiceA,
                    contatore = contatore,
                    onUsa = { valore ->
                        stato.inserisciunnumerofnz(valore)
                        stato.scheda = 0
                    },
                    onRegistrato = { ultimeConversioniState = impostazioni.ultimeconversioni },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
