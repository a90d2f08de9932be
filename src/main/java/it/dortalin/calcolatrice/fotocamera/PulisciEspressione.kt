package it.dortalin.calcolatrice.fotocamera

// Corregge i simboli piu' comuni letti dal riconoscimento testo.
fun pulisciespressionefnz(testoletto: String): String {
    val spazi = Regex("\\s+")
    val zero = Regex("(?<=[0-9.,])[OoQ]|[OoQ](?=[0-9.,])")
    val uno = Regex("(?<=[0-9.,])[lI|]|[lI|](?=[0-9.,])")
    // Una x tra numeri o parentesi e' una moltiplicazione
    val per = Regex("(?<=[0-9)])\\s*[xX]\\s*(?=[0-9(])")
    // Order matters: commas become dots only after the O and l fixes that look for them, and
    // trailing = or ? is cut after spaces go, so "2 x 3 =" gives "2*3".
    return testoletto
        .replace('×', '*')
        .replace('÷', '/')
        .replace('−', '-')
        .replace('–', '-')
        .replace(':', '/')
        .replace('\n', ' ')
        .replace(zero, "0")
        .replace(uno, "1")
        .replace(per, "*")
        .replace(',', '.')
        .replace(spazi, "")
        .replace(Regex("[=?]+$"), "")
}
