/*
 * Declares the permissions the app checks, works out which are granted, and draws them as a list.
 * Each DatoPermesso carries a check function and an optional action.
 * statopermessiconricontrollofnz runs every check and bundles the results into StatoPermessi, and
 * GruppoPermessi looks up that map by id to color each row and make red rows tappable. The
 * StatoPermessi passed in should come from the same elencopermessi, because rows match results
 * only by id.
 */
package it.dortalin.calcolatrice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Permessi che l'app controlla: la sovrapposizione per Fluttua, la fotocamera per Foto.
val elencopermessi: List<DatoPermesso> = listOf(
    DatoPermesso(
        id = "sovrapposizione",
        etichetta = "Mostra sopra altre app",
        nota = "Serve a Fluttua per la calcolatrice flottante.",
        necessario = true,
        verificafnz = { AvvioFlottante.permessook(it) },
        azionefnz = { AvvioFlottante.richiedipermessofnz(it) }
    ),
    DatoPermesso(
        id = "fotocamera",
        etichetta = "Fotocamera",
        nota = "Serve a Foto e alla foto della coordinata; si concede dalle impostazioni dell'app.",
        necessario = false,
        verificafnz = {
            ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        },
        azionefnz = {
            it.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${it.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    )
)

// Stato dei permessi, ricontrollato ogni volta che la schermata torna in primo piano
// (per esempio dopo la schermata di sistema che li concede).
@Composable
fun statopermessiconricontrollofnz(context: Context): StatoPermessi {
    // This is a counter rather than a boolean: each ON_RESUME bumps it to a new value, which
    // changes the remember key below and forces the checks to run again.
    var ricontrollo by remember { mutableIntStateOf(0) }
    val proprietario = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so if the owner changes, the observer moves from the old one
    // to the new one; onDispose removes it when the composable leaves the composition.
    DisposableEffect(proprietario) {
        val osservatore = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) ricontrollo++
        }
        proprietario.lifecycle.addObserver(osservatore)
        onDispose { proprietario.lifecycle.removeObserver(osservatore) }
    }
    // Results are cached per counter value, so the checks run once per resume and not on every
    // recomposition. A permission changed while the screen stays in front is only seen at the next
    // resume.
    return remember(ricontrollo) {
        // Example: overlay granted and camera denied gives tuttoverde false but mancanecessario
        // false, because only the overlay entry is marked necessario.
        val verdi = elencopermessi.associate { it.id to it.verificafnz(context) }
        StatoPermessi(
            tuttoverde = verdi.values.all { it },
            mancanecessario = elencopermessi.any { it.necessario && verdi[it.id] != true },
            verdi = verdi
        )
    }
}

// Una riga per permesso: pallino verde o rosso, etichetta e nota; toccando una riga rossa
// parte la richiesta del permesso.
@Composable
fun GruppoPermessi(context: Context, permessi: StatoPermessi) {
    for (permesso in elencopermessi) {
        // An id missing from the map counts as red, because null is not equal to true.
        val verde = permessi.verdi[permesso.id] == true
        // Tapping is enabled only on red rows that have an action; green rows and rows whose
        // azionefnz is null ignore taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !verde && permesso.azionefnz != null) { permesso.azionefnz?.invoke(context) }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Besides the color, the dot gets a contentDescription of "verde" or "rosso", so
            // accessibility services and test finders can also read the state.
            Box(
                Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(if (verde) Colori.statoOk else Colori.statoErrore)
                    .semantics { contentDescription = if (verde) "verde" else "rosso" }
            )
            Column {
                Text(permesso.etichetta, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
                Text(permesso.nota, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
    }
}
