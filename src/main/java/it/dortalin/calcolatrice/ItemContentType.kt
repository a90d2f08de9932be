package it.dortalin.calcolatrice

/** Tipo di contenuto della voce all'indice dato, ricavato da [contentType]. */
class ItemContentType(
    private val contentType: (VoceCronologia) -> Any?,
    private val items: List<VoceCronologia>,
) : (Int) -> Any? {
    /**
     * index must lie within items, otherwise indexing throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
