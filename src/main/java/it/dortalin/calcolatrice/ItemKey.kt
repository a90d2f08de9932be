package it.dortalin.calcolatrice

/** Chiave della voce di cronologia all'indice dato, ricavata da [key]. */
class ItemKey(
    private val key: (VoceCronologia) -> Any,
    private val items: List<VoceCronologia>,
) : (Int) -> Any {
    /**
     * index must lie within items, otherwise indexing throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
