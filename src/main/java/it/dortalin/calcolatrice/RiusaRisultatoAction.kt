package it.dortalin.calcolatrice

/**
 * Riusa il risultato della voce di cronologia e chiude il pannello — come il
 * lambda onClick in PannelloCronologia.
 */
class RiusaRisultatoAction(
    private val stato: StatoCalcolatrice,
    private val voce: VoceCronologia,
    private val chiudi: () -> Unit,
) : () -> Unit {
    /**
     * Same order: the result is reused first, then the panel closes.
     */
    override fun invoke() {
        stato.riusarisultatofnz(voce.risultato)
        chiudi()
    }
}
