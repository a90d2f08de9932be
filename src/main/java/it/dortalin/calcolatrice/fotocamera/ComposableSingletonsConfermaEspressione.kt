/*
 * Keeps the "Calcola" and "Riprova" button labels as RowScope composable lambdas in one object, so
 * each lambda is created only once.
 */
package it.dortalin.calcolatrice.fotocamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsConfermaEspressione {


    @JvmField
    var `lambda-1`: @Composable RowScope.() -> Unit = { Text("Calcola") }

    @JvmField
    var `lambda-2`: @Composable RowScope.() -> Unit = { Text("Riprova") }
}
