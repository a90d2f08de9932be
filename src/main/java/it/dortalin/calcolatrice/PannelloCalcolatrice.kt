/*
 * Draws a full-size Compose calculator screen. At the top is a display whose height is derived
 * from the available height. Below it sits a grid of key rows, or a history panel shown in the
 * same slot. Every key is a Tasto whose action calls a method on the shared StatoCalcolatrice. The
 * row lists are rebuilt from the state flags each time the panel recomposes, so labels and actions
 * follow advanced mode, second-function mode and the angle unit. Two remembered local flags choose
 * between keys and history, and open a camera overlay drawn over the whole panel.
 */
package it.dortalin.calcolatrice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.dortalin.calcolatrice.fotocamera.LeggiFormulaFotocamera

/**
 * Pannello completo della calcolatrice (Compose), distribuito su tutta l'area
 * disponibile ([fillMaxSize]): il display ha un'altezza limitata mentre la
 * tastiera in basso si dilata (pesi del Column interno), cosi' la griglia
 * tasti riempie lo spazio sia in orizzontale che in verticale.
 */
@Composable
fun PannelloCalcolatrice(
    stato: StatoCalcolatrice,
    modifier: Modifier = Modifier,
    onFotoAttivitafnz: (() -> Unit)? = null
) {
    // Flipped by the display's Cron link and cleared by the history panel's Chiudi button; while
    // true, the history panel takes the keys' place.
    var mostraCronologia by remember { mutableStateOf(false) }
    // Only set when no onFotoAttivitafnz callback is supplied; otherwise the Foto link calls that
    // callback and the built-in camera overlay is never shown.
    var mostraFoto by remember { mutableStateOf(false) }

    // The outer Box lets the camera overlay, declared after the calculator content, stack on top
    // of it at full size.
    Box(modifier = modifier) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The display gets 30% of the available height, clamped to 52..150 dp. For example, 600 dp
        // gives 180, clamped to 150, and 250 dp gives 75, which is too little for the display's
        // top row (needs 92).
        val altezzaDisplayDp = (maxHeight.value * 0.30f).coerceIn(52f, 150f)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // --- Display ---
            DisplayCalcolatrice(
                stato = stato,
                onCronologia = { mostraCronologia = !mostraCronologia },
                onFoto = { if (onFotoAttivitafnz != null) onFotoAttivitafnz() else mostraFoto = true },
                altezzabudget = altezzaDisplayDp,
                modifier = Modifier.fillMaxWidth()
            )

            // --- Area tasti (oppure pannello cronologia al suo posto) ---
            if (mostraCronologia) {
                // Receives weight 1f, the same slot the key area would use, so the display keeps
                // its height when the history panel is opened.
                PannelloCronologia(
                    stato = stato,
                    chiudi = { mostraCronologia = false },
                    modifier = Modifier.weight(1f).fillMaxWidth()
                )
            } else {
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Advanced rows go above the memory row with weight 1 each, and the memory row
                    // has weight 0.80. In base mode the weights sum to 5.8 (five base rows plus
                    // memory); with the three advanced rows they sum to 8.8, so every row gets
                    // shorter.
                    if (stato.avanzatoflag) {
                        for (rigaTasti in righeavanzatefnz(stato)) {
                            RigaTasti(rigaTasti, Modifier.weight(1f).fillMaxWidth())
                        }
                    }
                    // Riga memoria leggermente piu' bassa delle righe operative.
                    RigaTasti(rigamemoriafnz(stato), Modifier.weight(0.80f).fillMaxWidth())
                    // The five base rows always occupy the bottom of the key area.
                    for (rigaTasti in righebasefnz(stato)) {
                        RigaTasti(rigaTasti, Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
        }
        }

        if (mostraFoto) {
            // "App nell'app": copre l'intero schermo calcolatrice.
            Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // A recognised expression clears the state before being inserted, so it replaces
                // whatever was being typed; either a result or a close hides the overlay.
                LeggiFormulaFotocamera(
                    alrisultato = { espr ->
                        stato.azzerafnz()
                        stato.inserisciunnumerofnz(espr)
                        mostraFoto = false
                    },
                    allachiusura = { mostraFoto = false }
                )
            }
        }
    }
}

/**
 * The label doubles as the text passed to premicifrafnz, so a digit key sends exactly what it
 * shows.
 */
private fun cifrafnz(calcolatrice: StatoCalcolatrice, numero: String) = Tasto(
    etichetta = numero,
    tipo = TipoTasto.NUMERO,
    azione = { calcolatrice.premicifrafnz(numero) }
)

/**
 * Each memory key passes its own label as the operation name. The Sci key flips avanzatoflag and
 * is marked active while it is on; the advanced rows are drawn only while that flag is true.
 */
private fun rigamemoriafnz(calcolatrice: StatoCalcolatrice): List<Tasto> = listOf(
    Tasto("MC", TipoTasto.FUNZIONE) { calcolatrice.memoriafnz("MC") },
    Tasto("MR", TipoTasto.FUNZIONE) { calcolatrice.memoriafnz("MR") },
    Tasto("M-", TipoTasto.FUNZIONE) { calcolatrice.memoriafnz("M-") },
    Tasto("M+", TipoTasto.FUNZIONE) { calcolatrice.memoriafnz("M+") },
    Tasto(
        "Sci", TipoTasto.FUNZIONE,
        attivo = calcolatrice.avanzatoflag
    ) { calcolatrice.avanzatoflag = !calcolatrice.avanzatoflag }
)

/**
 * The comma key shows "," but sends "." to premicifrafnz. Division and multiplication send the
 * Unicode signs themselves as operator text. The last row has only two keys, with peso 2f and 3f,
 * while each other row has five.
 */
private fun righebasefnz(calcolatrice: StatoCalcolatrice): List<List<Tasto>> = listOf(
    listOf(
        Tasto("AC", TipoTasto.SPECIALE) { calcolatrice.azzerafnz() },
        Tasto("(", TipoTasto.OPERATORE) { calcolatrice.inserisciparentesifnz(true) },
        Tasto(")", TipoTasto.OPERATORE) { calcolatrice.inserisciparentesifnz(false) },
        Tasto("%", TipoTasto.OPERATORE) { calcolatrice.inseriscisuffissofnz("%") },
        Tasto("\u00F7", TipoTasto.OPERATORE) { calcolatrice.premioperatorefnz("\u00F7") }
    ),
    listOf(
        cifrafnz(calcolatrice, "7"),
        cifrafnz(calcolatrice, "8"),
        cifrafnz(calcolatrice, "9"),
        Tasto("CANC", TipoTasto.SPECIALE) { calcolatrice.cancellafnz() },
        Tasto("\u00D7", TipoTasto.OPERATORE) { calcolatrice.premioperatorefnz("\u00D7") }
    ),
    listOf(
        cifrafnz(calcolatrice, "4"),
        cifrafnz(calcolatrice, "5"),
        cifrafnz(calcolatrice, "6"),
        Tasto("+/-", TipoTasto.OPERATORE) { calcolatrice.cambiasegnofnz() },
        Tasto("-", TipoTasto.OPERATORE) { calcolatrice.premioperatorefnz("-") }
    ),
    listOf(
        cifrafnz(calcolatrice, "1"),
        cifrafnz(calcolatrice, "2"),
        cifrafnz(calcolatrice, "3"),
        Tasto(",", TipoTasto.NUMERO) { calcolatrice.premicifrafnz(".") },
        Tasto("+", TipoTasto.OPERATORE) { calcolatrice.premioperatorefnz("+") }
    ),
    listOf(
        Tasto("0", TipoTasto.NUMERO, peso = 2f) { calcolatrice.premicifrafnz("0") },
        Tasto("=", TipoTasto.UGUALE, peso = 3f) { calcolatrice.calcolafnz() }
    )
)

/**
 * sec is read once, so each key's label and the text its action inserts come from the same
 * snapshot of secondoflag.
 */
private fun righeavanzatefnz(calcolatrice: StatoCalcolatrice): List<List<Tasto>> {
    val sec = calcolatrice.secondoflag
    return listOf(
        listOf(
            Tasto("2nd", TipoTasto.FUNZIONE, attivo = sec) {
                // Toggles from the live flag rather than the captured sec, so a press always
                // inverts the current value.
                calcolatrice.secondoflag = !calcolatrice.secondoflag
            },
            Tasto(if (calcolatrice.gradiflag) "DEG" else "RAD", TipoTasto.FUNZIONE) {
                // The label shows the current angle unit, and pressing it asks the state to switch
                // unit.
                calcolatrice.cambiaangolofnz()
            },
            Tasto(if (sec) "asin" else "sin", TipoTasto.FUNZIONE) {
                // Functions are inserted with their opening parenthesis, so the argument is closed
                // with the ")" key.
                calcolatrice.inseriscifunzionefnz(if (sec) "asin(" else "sin(")
            },
            Tasto(if (sec) "acos" else "cos", TipoTasto.FUNZIONE) {
                calcolatrice.inseriscifunzionefnz(if (sec) "acos(" else "cos(")
            },
            Tasto(if (sec) "atan" else "tan", TipoTasto.FUNZIONE) {
                calcolatrice.inseriscifunzionefnz(if (sec) "atan(" else "tan(")
            }
        ),
        listOf(
            Tasto("x^y", TipoTasto.FUNZIONE) { calcolatrice.premioperatorefnz("^") },
            Tasto(if (sec) "e^x" else "ln", TipoTasto.FUNZIONE) {
                // In second mode the inverse functions are inserted as a power prefix, "e^(" or
                // "10^(", instead of a named function.
                calcolatrice.inseriscifunzionefnz(if (sec) "e^(" else "ln(")
            },
            Tasto(if (sec) "10^x" else "log", TipoTasto.FUNZIONE) {
                calcolatrice.inseriscifunzionefnz(if (sec) "10^(" else "log(")
            },
            Tasto(if (sec) "radc" else "radq", TipoTasto.FUNZIONE) {
                // The labels radc/radq map to the inserted names cbrt( and sqrt(.
                calcolatrice.inseriscifunzionefnz(if (sec) "cbrt(" else "sqrt(")
            },
            Tasto(if (sec) "x\u00B3" else "x\u00B2", TipoTasto.FUNZIONE) {
                // Square and cube are appended as power suffixes after the current operand rather
                // than inserted as functions.
                calcolatrice.inseriscisuffissofnz(if (sec) "^3" else "^2")
            }
        ),
        listOf(
            Tasto("pi", TipoTasto.FUNZIONE) { calcolatrice.inseriscicostantefnz("pi") },
            Tasto("e", TipoTasto.FUNZIONE) { calcolatrice.inseriscicostantefnz("e") },
            Tasto("n!", TipoTasto.FUNZIONE) { calcolatrice.inseriscisuffissofnz("!") },
            Tasto("mod", TipoTasto.FUNZIONE) { calcolatrice.premioperatorefnz(" mod ") },
            Tasto(if (sec) "abs" else "1/x", TipoTasto.FUNZIONE) {
                // 1/x is appended as the suffix "^(-1)"; in second mode the key instead opens
                // abs(.
                if (sec) calcolatrice.inseriscifunzionefnz("abs(")
                else calcolatrice.inseriscisuffissofnz("^(-1)")
            }
        )
    )
}

/**
 * Fills a fixed height of altezzabudget dp with a rounded box holding an optional top row, an
 * optional expression line, and the result. The result text is sized to fit both the remaining
 * height and the width.
 */
@Composable
private fun DisplayCalcolatrice(
    stato: StatoCalcolatrice,
    onCronologia: () -> Unit,
    onFoto: () -> Unit,
    altezzabudget: Float,
    modifier: Modifier = Modifier
) {
    val colori = MaterialTheme.colorScheme
    BoxWithConstraints(
        modifier = modifier
            .height(altezzabudget.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colori.surfaceContainer)
    ) {
        // With erroreflag set, risultato is shown unformatted and later drawn in the error color;
        // otherwise it goes through FormatoNumero.mostrafnz.
        val testoRisultato = if (stato.erroreflag)
            stato.risultato
        else
            FormatoNumero.mostrafnz(stato.risultato)

        // The outer width is read here because the result box below sits inside 8 dp of horizontal
        // padding on each side; the 16f subtracted later matches that padding.
        val larghezzaDisponibileDp = maxWidth.value

        // Espressione (riga secondaria), troncata agli ultimi caratteri se troppo lunga.
        val espressioneMostrata = if (stato.dopougualeflag) {
            ""
        } else {
            FormatoNumero.mostrafnz(stato.espressione).let {
                // Length is measured after formatting. Anything over 40 characters becomes "..."
                // plus the last 37, which keeps the line at exactly 40.
                if (it.length > 40) "..." + it.takeLast(37) else it
            }
        }

        // Riga superiore (angolo, M, Foto, Cron) e riga espressione: si scartano
        // in cascata man mano che il budget di altezza si riduce.
        val mostraRigaSuperiore = altezzabudget >= 92f
        // Rows drop out as the budget shrinks. The top row needs 92 dp, reached from about 307 dp
        // of screen height (92/0.30). The expression line needs 128 dp, reached from about 427 dp.
        // Since the budget tops out at 150, both fit only on taller layouts.
        val mostraRigaEspressione = espressioneMostrata.isNotEmpty() && altezzabudget >= 128f

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Riga superiore
            if (mostraRigaSuperiore) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Shows for example "DEG" or "RAD   M" when memory holds a value.
                    Text(
                        text = (if (stato.gradiflag) "DEG" else "RAD") +
                            (if (stato.memoriaattivaflag) "   M" else ""),
                        fontSize = 11.sp,
                        color = colori.onSurfaceVariant
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            text = "Foto",
                            fontSize = 12.sp,
                            color = colori.primary,
                            modifier = Modifier
                                .clickable(onClick = onFoto)
                                .padding(horizontal = 4.dp)
                        )
                        Text(
                            text = "Cron",
                            fontSize = 12.sp,
                            color = colori.primary,
                            modifier = Modifier
                                .clickable(onClick = onCronologia)
                                .padding(horizontal = 4.dp)
                        )
                    }
                }
            }
            // Riga espressione, allineata a destra sopra il risultato.
            if (mostraRigaEspressione) {
                // Right-aligned above the result and allowed up to two lines; the 40-character cap
                // keeps it short.
                Text(
                    text = espressioneMostrata,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 16.sp,
                    color = colori.onSurfaceVariant,
                    maxLines = 2,
                    textAlign = TextAlign.End
                )
            }

            // Risultato: riempie il display e la dimensione del testo dipende
            // dall'altezza disponibile e dalla lunghezza.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 34.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Font size is the smaller of a height limit and a width limit, clamped to 14..44.
                // Width assumes each character is 0.58 em wide and counts at least 6 characters.
                // Example: 360 dp wide, 10-character result gives 344/5.8 ≈ 59.3; 90 dp tall gives
                // 90/1.3 ≈ 69.2; the minimum, 59.3, is clamped to 44. A 20-character result
                // instead gives about 29.7.
                val altezzaUtileDp = maxHeight.value
                val caratteriBase = maxOf(testoRisultato.length, 6)
                val maxDimDaLarghezza = (larghezzaDisponibileDp - 16f) / (caratteriBase * 0.58f)
                val dimensioneSp = minOf(altezzaUtileDp / 1.3f, maxDimDaLarghezza).coerceIn(14f, 44f)

                // Wrapping is disabled and one line is forced, so the sizing above is what keeps
                // the result on a single row.
                Text(
                    text = testoRisultato,
                    fontSize = dimensioneSp.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (stato.erroreflag) colori.error else colori.onSurface,
                    softWrap = false,
                    maxLines = 1,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Shows a header with clear and close buttons, then either a placeholder line or a lazy list of
 * entries from stato.cronologia.
 */
@Composable
private fun PannelloCronologia(
    stato: StatoCalcolatrice,
    chiudi: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colori = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colori.surfaceContainer)
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Cronologia", fontWeight = FontWeight.Bold, color = colori.onSurface)
            Row(verticalAlignment = Alignment.Top) {
                // Pulisci empties stato.cronologia in place rather than closing the panel, so the
                // empty placeholder appears next.
                TextButton(onClick = { stato.cronologia.clear() }) { Text("Pulisci") }
                TextButton(onClick = chiudi) { Text("Chiudi") }
            }
        }
        if (stato.cronologia.isEmpty()) {
            Text("Nessun calcolo.", color = colori.onSurfaceVariant)
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // The item builder is created once per list build from the history, colors, state
                // and the close callback. It is then invoked for each index from 0 to size-1, with
                // the lazy item scope as its receiver.
                val voce = PannelloCronologiaItem(stato.cronologia, colori, stato, chiudi)
                items(stato.cronologia.size) { indice -> voce(this, indice) }
            }
        }
    }
}
