/*
 * Holds eight label lambdas, created once with the object and shared by callers, each emitting a
 * single fixed Text. The six with a RowScope receiver fit row-based content slots such as button
 * bodies, and the two without one fit plain composable slots such as tab titles.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared, stateless button and tab labels used by the UsoFormula screen.
object ComposableSingletonsUsoFormula {
   internal val `lambda$-1344762994`: @Composable RowScope.() -> Unit = {
      Text("Elenco", fontSize = 12.sp)
   }

   internal val `lambda$-1874303483`: @Composable RowScope.() -> Unit = {
      Text("Modifica", fontSize = 12.sp)
   }

   /**
    * Unlike the other labels in the object, this one sets no font size and uses the default text
    * style.
    */
   internal val `lambda$2056002820`: @Composable RowScope.() -> Unit = {
      Text("Risolvi")
   }

   internal val `lambda$-1256548665`: @Composable RowScope.() -> Unit = {
      Text("Usa nel calcolo", fontSize = 11.sp)
   }

   internal val `lambda$-371662970`: @Composable RowScope.() -> Unit = {
      Text("Usa", fontSize = 11.sp)
   }

   /**
    * Same text and size as the previous lambda, but kept as a separate value.
    */
   internal val `lambda$1056722607`: @Composable RowScope.() -> Unit = {
      Text("Usa", fontSize = 11.sp)
   }

   internal val `lambda$436132031`: @Composable () -> Unit = {
      Text("Andamento")
   }

   internal val `lambda$1574134710`: @Composable () -> Unit = {
      Text("Zeri")
   }
}
