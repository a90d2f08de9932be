/*
 * Converts a number between two units by passing through a per-category base unit: convertifnz
 * first turns the value into base units with valore × fattore + offset, then turns that base value
 * into the target unit by subtracting the target's offset and dividing by its factor. The same
 * formula serves linear units, where the offset is 0, and temperatures, where it is not. For
 * example, 100 °C gives 100 × 1.0 + 273.15 = 373.15 base; then (373.15 − 255.3722) / (5/9) = 212
 * °F. convertifnz does not check that both units come from the same category, so callers should
 * only pair units taken from one CategoriaUnita.
 */
package it.dortalin.calcolatrice

import kotlin.math.PI

/**
 * Catalogo delle grandezze e conversioni tra unità, tutte riferite a un'unità base per
 * categoria. La temperatura usa la convenzione del convertitore: «base = valore × fattore + offset».
 */
object CatalogoUnita {

    /** Fattore/offset in modo che il valore nell'unità base sia: base = valore * fattore + offset. */
    private fun uni(sigla: String, nome: String, fattore: Double, offset: Double = 0.0) =
        UnitaMisura(sigla, nome, fattore, offset)

    /** Converte [valore] da [da] a [a]. */
    fun convertifnz(valore: Double, da: UnitaMisura, a: UnitaMisura): Double =
        ((valore * da.fattore) + da.offset - a.offset) / a.fattore

    /**
     * Builds a new list on every call. In each category, a unit's fattore is how many base units
     * one of it is worth, and the base unit is the one with factor 1.0 and offset 0: metres,
     * kilograms, pascals, joules, seconds, bytes, radians, kelvin and so on. Units are not ordered
     * by size, so the base unit is not always listed first; for example, Lunghezza lists cm before
     * m. As a worked case, 5 km to mi gives 5 × 1000 = 5000 m, and 5000 / 1609.344 ≈ 3.107 mi.
     * Every factor here is non-zero, which matters because convertifnz divides by the target's
     * factor.
     */
    fun categoriefnz(): List<CategoriaUnita> = listOf(
        CategoriaUnita("Lunghezza", listOf(
            uni("cm", "Centimetri", 0.01),
            uni("m", "Metri", 1.0),
            uni("mm", "Millimetri", 0.001),
            uni("km", "Chilometri", 1000.0),
            uni("in", "Pollici", 0.0254),
            uni("ft", "Piedi", 0.3048),
            uni("yd", "Iarde", 0.9144),
            uni("mi", "Miglia", 1609.344),
            uni("nmi", "Miglia nautiche", 1852.0),
        )),
        CategoriaUnita("Massa e peso", listOf(
            uni("kg", "Chilogrammi", 1.0),
            uni("g", "Grammi", 0.001),
            uni("mg", "Milligrammi", 0.000001),
            uni("t", "Tonnellate", 1000.0),
            uni("lb", "Libbre", 0.45359237),
            uni("oz", "Once", 0.028349523125),
        )),
        CategoriaUnita("Forza", listOf(
            uni("N", "Newton", 1.0),
            uni("kgf", "Chilogrammi forza (kg peso)", 9.80665),
            uni("kN", "Kilonewton", 1000.0),
            uni("lbf", "Libbre forza", 4.4482216152605),
            uni("dyn", "Dine", 0.00001),
        )),
        CategoriaUnita("Pressione", listOf(
            uni("bar", "Bar", 100_000.0),
            uni("Pa", "Pascal", 1.0),
            uni("kPa", "Kilopascal", 1000.0),
            uni("mbar", "Millibar", 100.0),
            uni("atm", "Atmosfere", 101_325.0),
            uni("psi", "Libbre per pollice quadro", 6894.757293168),
            uni("mmHg", "Millimetri di mercurio", 133.322387415),
        )),
        CategoriaUnita("Energia", listOf(
            uni("J", "Joule", 1.0),
            uni("kJ", "Kilojoule", 1000.0),
            uni("cal", "Calorie", 4.184),
            uni("kcal", "Kilocalorie", 4184.0),
            uni("Wh", "Wattora", 3600.0),
            uni("kWh", "Kilowattora", 3_600_000.0),
            uni("BTU", "British Thermal Unit", 1055.05585262),
        )),
        CategoriaUnita("Potenza", listOf(
            uni("W", "Watt", 1.0),
            uni("kW", "Kilowatt", 1000.0),
            uni("MW", "Megawatt", 1_000_000.0),
            uni("CV", "Cavalli vapore", 735.49875),
            uni("HP", "Horsepower", 745.69987158),
        )),
        CategoriaUnita("Temperatura", listOf(
            uni("\u00b0C", "Gradi Celsius", 1.0, 273.15),
            uni("\u00b0F", "Gradi Fahrenheit", 5.0 / 9.0, 255.3722222222222),
            uni("K", "Kelvin", 1.0, 0.0),
        )),
        CategoriaUnita("Area", listOf(
            uni("m\u00b2", "Metri quadri", 1.0),
            uni("cm\u00b2", "Centimetri quadri", 0.0001),
            uni("mm\u00b2", "Millimetri quadri", 0.000001),
            uni("km\u00b2", "Chilometri quadri", 1_000_000.0),
            uni("ha", "Ettari", 10_000.0),
            uni("in\u00b2", "Pollici quadri", 0.00064516),
            uni("ft\u00b2", "Piedi quadri", 0.09290304),
            uni("acri", "Acri", 4046.8564224),
        )),
        CategoriaUnita("Volume", listOf(
            uni("L", "Litri", 0.001),
            uni("mL", "Millilitri", 0.000001),
            uni("m\u00b3", "Metri cubi", 1.0),
            uni("cm\u00b3", "Centimetri cubi", 0.000001),
            uni("gal", "Galloni USA", 0.003785411784),
            uni("fl oz", "Once fluide USA", 0.0000295735295625),
            uni("in\u00b3", "Pollici cubi", 0.0000163870640),
            uni("ft\u00b3", "Piedi cubi", 0.028316846592),
        )),
        CategoriaUnita("Velocit\u00e0", listOf(
            uni("km/h", "Chilometri orari", 5.0 / 18.0),
            uni("m/s", "Metri al secondo", 1.0),
            uni("mph", "Miglia orarie", 0.44704),
            uni("nodi", "Nodi", 0.5144444444444445),
            uni("ft/s", "Piedi al secondo", 0.3048),
        )),
        CategoriaUnita("Tempo", listOf(
            uni("s", "Secondi", 1.0),
            uni("min", "Minuti", 60.0),
            uni("h", "Ore", 3600.0),
            uni("giorni", "Giorni", 86_400.0),
            uni("sett", "Settimane", 604_800.0),
            uni("ms", "Millisecondi", 0.001),
        )),
        CategoriaUnita("Dati", listOf(
            uni("MB", "Megabyte", 1_000_000.0),
            uni("GB", "Gigabyte", 1_000_000_000.0),
            uni("KB", "Kilobyte", 1000.0),
            uni("TB", "Terabyte", 1_000_000_000_000.0),
            uni("B", "Byte", 1.0),
            uni("bit", "Bit", 0.125),
            uni("KiB", "Kibibyte", 1024.0),
            uni("MiB", "Mebibyte", 1_048_576.0),
            uni("GiB", "Gibibyte", 1_073_741_824.0),
        )),
        CategoriaUnita("Angoli", listOf(
            uni("gradi", "Gradi", PI / 180.0),
            uni("rad", "Radianti", 1.0),
            uni("gon", "Gradi centesimali", 0.015707963267948967),
            uni("giri", "Giri", 2.0 * PI),
            uni("primi", "Primi d'arco", 0.0002908882086657216),
            uni("secondi", "Secondi d'arco", 4.84813681109536e-06),
        )),
        CategoriaUnita("Tensione", listOf(
            uni("V", "Volt", 1.0),
            uni("mV", "Millivolt", 0.001),
            uni("kV", "Kilovolt", 1000.0),
        )),
        CategoriaUnita("Corrente", listOf(
            uni("A", "Ampere", 1.0),
            uni("mA", "Milliampere", 0.001),
            uni("\u00b5A", "Microampere", 0.000001),
            uni("kA", "Kiloampere", 1000.0),
        )),
        CategoriaUnita("Resistenza", listOf(
            uni("ohm", "Ohm", 1.0),
            uni("mohm", "Milliohm", 0.001),
            uni("kohm", "Kilohm", 1000.0),
            uni("Mohm", "Megohm", 1_000_000.0),
        )),
    )
}
