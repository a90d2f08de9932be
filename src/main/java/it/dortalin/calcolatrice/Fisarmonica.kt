package it.dortalin.calcolatrice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sezione espandibile stile "fisarmonica": tocca l intestazione per aprire
// o chiudere il contenuto. Puo essere controllata da fuori (aperto +
// onCambia) oppure libera, con stato locale.
@Composable
fun SezioneFisarmonica(
    titolo: String,
    apertainiziale: Boolean,              // valore iniziale suggerito dal chiamante
    modifier: Modifier = Modifier,
    aperto: Boolean? = null,   // se non null: sezione controllata dall esterno
    onCambia: ((Boolean) -> Unit)? = null,
    contenuto: @Composable () -> Unit
) {
    // stato locale, ricreato quando cambia il valore iniziale suggerito
    val apertoLocale = remember(apertainiziale) { mutableStateOf(apertainiziale) }
    // Sezione non controllata dall esterno: il tocco alza/abbassa solo la
    // tendina toccata sullo stato locale.
    val espanso = aperto ?: apertoLocale.value
    // The clip comes before background so the surface colour, and the header's touch ripple,
    // follow the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    when {
                        // The change goes to the caller only when both aperto and onCambia are
                        // set; otherwise the tap flips the local state, which espanso reads only
                        // while aperto is null.
                        aperto != null && onCambia != null ->
                            onCambia(!aperto)                    // controllata da fuori
                        else -> apertoLocale.value = !apertoLocale.value  // apre/chiude solo questa
                    }
                }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes the spare width, keeping the arrow at the right edge.
            Text(
                titolo,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                if (espanso) "^" else "v",
                color = Colori.accentoInfo,
                fontSize = 11.sp
            )
        }
        // The content is composed only while expanded, so its remembered state is dropped on
        // collapse.
        if (espanso) {
            HorizontalDivider()
            Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) { contenuto() }
        }
    }
}
