package it.dortalin.calcolatrice

/**
 * Riusa l'espressione della voce di cronologia e chiude il pannello — come il
 * lambda onClick in PannelloCronologia.
 */
class RiusaEspressioneAction(
    private val stato: StatoCalcolatrice,
    private val voce: VoceCronologia,
    private val chiudi: () -> Unit,
) : () -> Unit {
    /**
     * The expression is reused before the panel closes.
     */
    override fun invoke() {
        stato.riusaespressionefnz(voce.espressione)
        chiudi()
    }
}
