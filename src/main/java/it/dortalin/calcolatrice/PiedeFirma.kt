/*
 * Draws a full-width footer on a dark background, with a thin divider above one centered line of
 * small text that holds credits, a version read through the current Android context, and a licence
 * note.
 */
package it.dortalin.calcolatrice

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PiedeFirma(modifier: Modifier = Modifier) {
    // The context comes from the composition, so callers pass nothing beyond an optional modifier.
    val ctx: Context = LocalContext.current
    // The version part is read each time this composable runs, while the rest of the string is
    // fixed.
    val testoFirma = "Analyst: Autore Esempio | Dev: Claude AI | v${Versione.leggifnz(ctx)} | CC BY 4.0 - firma.example"
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Colori.areaScura)
    ) {
        HorizontalDivider(color = Colori.separatoreBordo)
        Text(
            text = testoFirma,
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp),
            color = Colori.testoEtichette,
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }
}
