package it.dortalin.calcolatrice

/** Restituisce sempre null, per qualunque voce. */
object NullItemKey : (Any?) -> Void? {
    /**
     * Void? admits only null, so every item gets a null key.
     */
    override fun invoke(item: Any?): Void? = null
}
