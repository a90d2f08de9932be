/*
 * Keeps two RowScope composable lambdas in one object, both drawing the text "Chiudi", so each
 * lambda is created only once.
 */
package it.dortalin.calcolatrice.fotocamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLeggiFormulaFotocamera {


    @JvmField
    var `lambda-1`: @Composable RowScope.() -> Unit = { Text("Chiudi") }

    @JvmField
    var `lambda-2`: @Composable RowScope.() -> Unit = { Text("Chiudi") }
}
