package it.dortalin.calcolatrice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tipo di tasto: decide il colore con cui il tasto si distingue dagli altri.
enum class TipoTasto { NUMERO, OPERATORE, FUNZIONE, SPECIALE, UGUALE }

// Un tasto della tastiera: etichetta, tipo, quota di larghezza nella riga, acceso o no, azione.
class Tasto(
    val etichetta: String,
    val tipo: TipoTasto,
    val peso: Float = 1f,
    val attivo: Boolean = false,
    val azione: () -> Unit
)

// Una riga di tasti: ciascuno prende la larghezza secondo il suo peso.
@Composable
fun RigaTasti(tasti: List<Tasto>, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (tasto in tasti) {
            // Un tasto acceso (2nd, Sci) prende il colore d'accento, gli altri quello del tipo.
            val (sfondo, testo) = when {
                tasto.attivo -> Colori.accentoInfo to Colori.areaScura
                tasto.tipo == TipoTasto.NUMERO -> Colori.sfondoCampiInput to Colori.testoInput
                tasto.tipo == TipoTasto.OPERATORE -> Colori.bottoneNeutro to Colori.accentoInfo
                tasto.tipo == TipoTasto.FUNZIONE -> Colori.titlebarPannelli to Colori.testoEtichette
                tasto.tipo == TipoTasto.SPECIALE -> Colori.statoWarning to Colori.areaScura
                else -> Colori.bottonePrimario to Color.White
            }
            Box(
                modifier = Modifier
                    .weight(tasto.peso)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(sfondo)
                    .clickable { tasto.azione() },
                contentAlignment = Alignment.Center
            ) {
                Text(tasto.etichetta, color = testo, fontSize = 18.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            }
        }
    }
}
