/*
 * Holds fixed composable lambdas, each rendering one Text with a literal label, kept as singleton
 * fields so the same instances are reused wherever referenced. Seven take a RowScope receiver and
 * one takes none; six set the font size to 12 sp.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsSchermataEquazioni {

        /**
         * Uses the default Text font size, unlike the 12 sp labels below; its RowScope receiver
         * means it can only be invoked with a RowScope in context.
         */
        internal val lambda1325520722: @Composable RowScope.() -> Unit =
            {
                Text(text = "Nuova");
            }
        /**
         * The only lambda with no receiver, so it fits slots typed as plain composable functions.
         */
        internal val lambda1422822330: @Composable () -> Unit =
            {
                Text(text = "Testo delle formule");
            }

        internal val lambda762465410: @Composable RowScope.() -> Unit =
            {
                Text(text = "Riempi con le mie", fontSize = 12.sp);
            }
        internal val lambda232924921: @Composable RowScope.() -> Unit =
            {
                Text(text = "Importa",
                    fontSize = 12.sp);
            }

        internal val lambda1526434950: @Composable RowScope.() -> Unit =
            {
                Text(text = "Esempi",
                    fontSize = 12.sp);
            }
        internal val lambda831418543: @Composable RowScope.() -> Unit =
            {
                Text(text = "Modifica",
                    fontSize = 12.sp);
            }

        internal val lambda1610466008: @Composable RowScope.() -> Unit =
            {
                Text(text = "Duplica",
                    fontSize = 12.sp);
            }
        internal val lambda1261970740: @Composable RowScope.() -> Unit =
            {
                Text(text = "Elimina",
                    fontSize = 12.sp);
            }
    }
