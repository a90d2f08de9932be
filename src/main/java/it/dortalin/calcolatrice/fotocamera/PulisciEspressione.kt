package it.dortalin.calcolatrice.fotocamera

// Corregge i simboli piu' comuni letti dal riconoscimento testo.
fun pulisciespressionefnz(testoletto: String): String {
    val spazi = Regex("\\s+")
    // Una serie di lettere accanto a una cifra si corregge tutta: "1OO" e' 100.
    val zero = Regex("(?<=[0-9.,])[OoQ]+|[OoQ]+(?=[0-9.,])")
    val uno = Regex("(?<=[0-9.,])[lI|]+|[lI|]+(?=[0-9.,])")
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
        .replace(zero) { "0".repeat(it.value.length) }
        .replace(uno) { "1".repeat(it.value.length) }
        .replace(per, "*")
        .replace(',', '.')
        .replace(spazi, "")
        .replace(Regex("[=?]+$"), "")
}
