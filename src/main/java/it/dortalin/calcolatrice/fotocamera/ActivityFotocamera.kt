/*
 * Shows LeggiFormulaFotocamera inside TemaApp as an edge-to-edge activity and passes its result
 * back through glostato, which lives outside this activity.
 */
package it.dortalin.calcolatrice.fotocamera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import it.dortalin.calcolatrice.TemaApp
import it.dortalin.calcolatrice.glostato

class ActivityFotocamera : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TemaApp {
                // glostato.azzerafnz runs before the text goes to inserisciunnumerofnz, and finish
                // comes last; the close callback only finishes, leaving glostato untouched.
                LeggiFormulaFotocamera(
                    alrisultato = { testo ->
                        glostato.azzerafnz()
                        glostato.inserisciunnumerofnz(testo)
                        finish()
                    },
                    allachiusura = { finish() }
                )
            }
        }
    }
}
