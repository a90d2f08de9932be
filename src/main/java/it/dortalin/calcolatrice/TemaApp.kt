/*
 * Wraps content in a Material 3 dark color scheme built from Colori, so every component reading
 * MaterialTheme.colorScheme gets the app's palette. Roles not listed keep darkColorScheme's
 * defaults.
 */
package it.dortalin.calcolatrice

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Tema scuro dell'app, con i colori di Colori.
@Composable
fun TemaApp(contenuto: @Composable () -> Unit) {
    // surface and primaryContainer share titlebarPannelli, and surfaceVariant and surfaceContainer
    // share sfondoCampiInput, so each pair looks the same.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Colori.accentoInfo,
            onPrimary = Colori.areaScura,
            primaryContainer = Colori.titlebarPannelli,
            onPrimaryContainer = Colori.testoEtichette,
            secondary = Colori.bottonePrimario,
            tertiary = Colori.statoWarning,
            background = Colori.sfondoPrincipale,
            onBackground = Colori.testoEtichette,
            surface = Colori.titlebarPannelli,
            onSurface = Colori.testoInput,
            surfaceVariant = Colori.sfondoCampiInput,
            onSurfaceVariant = Colori.testoEtichette,
            surfaceContainer = Colori.sfondoCampiInput,
            outline = Colori.bordoCampiInput,
            outlineVariant = Colori.separatoreBordo,
            error = Colori.statoErrore,
        ),
        content = contenuto
    )
}
