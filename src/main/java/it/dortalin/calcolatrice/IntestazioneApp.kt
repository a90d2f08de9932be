/*
 * Builds two header bars for the app's screens with Compose. The main bar shows a clickable logo
 * that opens an external web page through an ACTION_VIEW intent, a cleaned-up app name, and two
 * clickable controls that only forward to the caller's callbacks for settings and the manual. The
 * secondary bar reuses the same colours, padding and logo at a smaller size, with a title and a
 * close action. Both rely on the shared Colori palette and the private logo composable and hold no
 * state of their own.
 */
package it.dortalin.calcolatrice

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rimuove dal nome ogni occorrenza del marchio (senza distinzione fra maiuscole e minuscole) insieme
 * agli spazi che la seguono; se non resta nulla, restituisce il nome originale.
 */
fun epuranomeappfnz(nome: String): String {
    // The pattern is case-insensitive and also removes trailing whitespace, so "Esempio Calc" and
    // "EsempioCalc" both become "Calc"; trim then drops any spaces left at either end.
    val senzaDortalin = nome.replace(Regex("(?i)esempio\\s*"), "").trim()
    // Falling back keeps the label from going blank when the whole name is the matched word, such
    // as "esempio" alone.
    return senzaDortalin.ifEmpty { nome }
}

private const val sitoufficiale = "https://esempio.example"

/**
 * Logo rettangolare dimensionato a partire dall'altezza: la larghezza è 3,87 volte l'altezza.
 */
@Composable
private fun LogoDortaLin(altezza: Int, modifier: Modifier = Modifier) {
    // Only the height is passed in, so the width follows from it: 26 gives 100.62 dp and 22 gives
    // 85.14 dp, and ContentScale.Fit keeps the image's aspect inside that box.
    val larg = (altezza * 3.87f).dp
    Image(
        painter = painterResource(R.drawable.dortalin),
        contentDescription = null,
        modifier = modifier.height(altezza.dp).width(larg),
        contentScale = ContentScale.Fit
    )
}

/* Barra principale: logo che apre il sito nel browser, nome dell'app, ingranaggio per le
   impostazioni e "?" per il manuale. */
@Composable
fun IntestazioneApp(
    onApriManuale: () -> Unit,
    onApriImpostazioni: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read during composition so that the click lambda can start the activity
    // later.
    val context = LocalContext.current
    Row(
        modifier
            .fillMaxWidth()
            .background(Colori.titlebarPannelli)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LogoDortaLin(26, Modifier.clickable {
            // Se nessuna app può aprire il link, il clic viene ignorato.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sitoufficiale)))
            } catch (e: Exception) {
            }
        })
        // The weight of 1 lets the name take all remaining width, which pushes the gear and "?" to
        // the right edge.
        Text(
            epuranomeappfnz("EsempioCalc"), modifier = Modifier.weight(1f),
            color = Colori.testoEtichette, fontSize = 17.sp, fontWeight = FontWeight.Bold
        )
        IconaIngranaggio(Colori.testoEtichette, Modifier.clickable { onApriImpostazioni() })
        Text("?", color = Colori.accentoInfo, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onApriManuale() }.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

/**
 * Header for secondary screens with the same background, padding and spacing as the main bar; the
 * caller supplies the title, and "Chiudi" only invokes onChiudi, leaving navigation to the caller.
 */
@Composable
fun IntestazioneSecondaria(
    titolo: String, onChiudi: () -> Unit, modifier: Modifier = Modifier
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(Colori.titlebarPannelli)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Here the logo is smaller and has no click handler, so it does not open the web page.
        LogoDortaLin(22)
        Text(
            titolo, modifier = Modifier.weight(1f), color = Colori.testoEtichette,
            fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
        Text(
            "Chiudi", color = Colori.accentoInfo, fontSize = 14.sp,
            modifier = Modifier.clickable { onChiudi() }.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}
