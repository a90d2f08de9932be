/*
 * Shows caller content as a rounded card inside a platform dialog, reporting dismissal through
 * onChiudi on back press and, only when chiudibiledafuori is true, on a tap outside the card.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Scheda modale riutilizzabile: sfondo oscurato e contenuto. Si chiude col tap fuori (opzionale),
 * col tasto indietro e con il gesto indietro di sistema.
 */
@Composable
fun ModaleOverlay(
    onChiudi: () -> Unit,
    chiudibiledafuori: Boolean = true,
    contenuto: @Composable () -> Unit
) {
    // The dialog does not hide itself: dismissal only calls onChiudi, so the caller must stop
    // composing ModaleOverlay for it to disappear.
    Dialog(
        onDismissRequest = onChiudi,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = chiudibiledafuori
        )
    ) {
        // Order matters: clip comes before background so the surface colour takes the rounded
        // shape, and padding comes last so the 18dp inset sits inside the coloured card.
        Box(
            modifier = Modifier
                // Larghezza massima fissa di 360dp.
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(18.dp),
            contentAlignment = Alignment.TopStart
        ) {
            contenuto()
        }
    }
}
