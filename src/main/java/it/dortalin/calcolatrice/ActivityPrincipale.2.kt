package it.dortalin.calcolatrice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SchermataPrincipale(onFluttua: () -> Unit) {
    val context = LocalContext.current
    // Kept with remember so Impostazioni is built once for this composition and not again on every
    // recomposition.
    val impostazioni = remember { Impostazioni(context) }
    // Plain remember, not rememberSaveable, so these flags go back to false when the activity is
    // recreated.
    var mostraImpostazioni by remember { mutableStateOf(false) }
    var mostraGuida by remember { mutableStateOf(false) }

    // Only one screen shows at a time, and the guide wins: if both flags are true, the guide shows
    // and settings wait until it is closed.
    if (mostraGuida) {
        SchermataGuida(onChiudi = { mostraGuida = false })
    } else if (mostraImpostazioni) {
        SchermataImpostazioni(impostazioni, onChiudi = { mostraImpostazioni = false })
    } else {
        // Permission state is read only while the main screen is showing.
        val permessi = statopermessiconricontrollofnz(context)
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.systemBarsPadding().fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // intestazione: prima la guida, poi le impostazioni
                IntestazioneApp(
                    { mostraGuida = true },
                    { mostraImpostazioni = true }
                )
                // pulsante per aprire la finestra fluttuante
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(onClick = onFluttua) {
                        Text("Fluttua")
                    }
                }
                // One false check is enough to show the warning.
                if (!permessi.tuttoverde) {
                    // se manca anche un solo permesso, toccando l'avviso si aprono le impostazioni
                    Row(
                        modifier = Modifier.fillMaxWidth().background(Colori.statoWarning.copy(alpha = 0.18f))
                            .clickable { mostraImpostazioni = true }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Alcuni permessi consigliati non sono attivi. Tocca per sistemarli.",
                            color = Colori.statoWarning, fontSize = 12.sp
                        )
                    }
                }
                // Weight 1f with fill makes the body take all height left after the header, button
                // and warning, so PiedeFirma always sits at the bottom of the column.
                CorpoApp(glostato, modifier = Modifier.weight(weight = 1f, fill = true).fillMaxWidth())
                PiedeFirma()
            }
        }
    }
}
