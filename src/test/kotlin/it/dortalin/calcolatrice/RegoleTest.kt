/*
 * Checks the calculator's pure rules with plain JUnit and no Android runtime: number formatting,
 * unit conversion, geographic coordinates and UTM, the electrical calculator, formulas stored as
 * text lines, and the cleanup of text read from a photo. Each test calls the helper objects
 * directly. It compares exact strings, or doubles within a stated tolerance, so the tests share no
 * state and can run in any order.
 */
package it.dortalin.calcolatrice

import it.dortalin.calcolatrice.fotocamera.pulisciespressionefnz
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

// Regole di formattazione, conversione, coordinate, elettrico, formule e letture da foto.
class RegoleTest {
    @Test
    fun formatoNumero() {
        // internofnz writes very large and very small magnitudes in exponent form with no padding,
        // and 1/3 comes out with 12 decimal digits.
        assertEquals("1e15", FormatoNumero.internofnz(1e15))
        assertEquals("1.5e-10", FormatoNumero.internofnz(1.5e-10))
        assertEquals("0.1", FormatoNumero.internofnz(0.1))
        assertEquals("0.333333333333", FormatoNumero.internofnz(1.0 / 3))
        // NaN is written as "0" rather than failing.
        assertEquals("0", FormatoNumero.internofnz(Double.NaN))
        // mostrafnz groups digits by three with a no-break space on both sides of the decimal
        // comma, so 1234567.12345 becomes 1 234 567 before the comma and 123 45 after it.
        assertEquals("1\u00a0234\u00a0567,123\u00a045", FormatoNumero.mostrafnz("1234567.12345"))
        assertEquals("-1\u00a0234", FormatoNumero.mostrafnz("-1234"))
        // An exponent keeps its form, and only the decimal point turns into a comma.
        assertEquals("1,5e15", FormatoNumero.mostrafnz("1.5e15"))
    }

    /**
     * Looks up a unit by category name and symbol; first throws NoSuchElementException when either
     * is absent, which fails the test at once.
     */
    private fun unitafnz(categoria: String, sigla: String) =
        CatalogoUnita.categoriefnz().first { it.nome == categoria }.unita.first { it.sigla == sigla }

    @Test
    fun conversioniDiUnita() {
        val celsius = unitafnz("Temperatura", "\u00b0C")
        val fahrenheit = unitafnz("Temperatura", "\u00b0F")
        val kelvin = unitafnz("Temperatura", "K")
        // 100 °C is 100 × 9/5 + 32 = 212 °F, and 32 °F goes back to 0 °C, so a conversion carries
        // an offset as well as a factor.
        assertEquals(212.0, CatalogoUnita.convertifnz(100.0, celsius, fahrenheit), 1e-9)
        assertEquals(0.0, CatalogoUnita.convertifnz(32.0, fahrenheit, celsius), 1e-9)
        assertEquals(273.15, CatalogoUnita.convertifnz(0.0, celsius, kelvin), 1e-9)
        // 1.609344 km is exactly one mile, and the 1e-12 tolerance demands that exact factor.
        assertEquals(1.0, CatalogoUnita.convertifnz(1.609344, unitafnz("Lunghezza", "km"), unitafnz("Lunghezza", "mi")), 1e-12)
        // Binary data units: 1 MiB = 1024 KiB.
        assertEquals(1024.0, CatalogoUnita.convertifnz(1.0, unitafnz("Dati", "MiB"), unitafnz("Dati", "KiB")), 1e-9)
    }

    @Test
    fun letturaDelleCoordinate() {
        // Space-separated degrees, minutes and seconds: 45 + 30/60 + 36/3600 = 45.51.
        assertEquals(45.51, CoordinateGeo.leggigradifnz("45 30 36", true)!!, 1e-12)
        // Decimal minutes with a hemisphere letter: 27.852 / 60 = 0.4642.
        assertEquals(45.4642, CoordinateGeo.leggigradifnz("45 27.852 N", true)!!, 1e-12)
        // A decimal comma is accepted, and S makes the value negative, as O does for a longitude
        // read with the false flag.
        assertEquals(-33.5, CoordinateGeo.leggigradifnz("33,5 S", true)!!, 1e-12)
        assertEquals(-9.19, CoordinateGeo.leggigradifnz("9.19 O", false)!!, 1e-12)
        assertEquals(-12.5, CoordinateGeo.leggigradifnz("-12.5", false)!!, 1e-12)
        // With the true flag, 91 is out of range and gives null, as does text that is not a
        // number.
        assertNull(CoordinateGeo.leggigradifnz("91", true))
        assertNull(CoordinateGeo.leggigradifnz("abc", true))
        // Back to text: 0.464167° is 27.85 minutes, and 0.85 minutes is 51.00 seconds.
        assertEquals("45°27'51.00\"N", CoordinateGeo.gradiminutisecondifnz(45.464167, true))
        // 0.19° × 60 = 11.4 minutes, shown with four decimals.
        assertEquals("9° 11.4000' E", CoordinateGeo.gradiminutidecimalifnz(9.19, false))
    }

    @Test
    fun utmAndataERitornoEDistanza() {
        val milano = CoordinateGeo.versoutmfnz(45.4642, 9.19)!!
        // The UTM text is zone with band, then easting, then northing, and parsing it back must
        // land within 1e-4 degrees of the start.
        assertEquals("32T 514853 5034537", CoordinateGeo.utmtestofnz(milano))
        val (lat, lon) = CoordinateGeo.dautmfnz(CoordinateGeo.utmtestofnz(milano))!!
        assertEquals(45.4642, lat, 1e-4)
        assertEquals(9.19, lon, 1e-4)
        // Nell'emisfero sud la banda viene prima di N e il nord ha 10 000 km di falso nord.
        val sud = CoordinateGeo.versoutmfnz(-33.8688, 151.2093)!!
        assertEquals("56H", "${sud.zona}${sud.banda}")
        assertEquals(-33.8688, CoordinateGeo.dautmfnz(CoordinateGeo.utmtestofnz(sud))!!.first, 1e-4)
        // 85° north lies outside the latitudes this conversion accepts, and zone 61 does not exist
        // because zones run from 1 to 60, so both give null.
        assertNull(CoordinateGeo.versoutmfnz(85.0, 0.0))
        assertNull(CoordinateGeo.dautmfnz("61T 500000 5000000"))
        // One degree along a meridian on a sphere of radius 6371 km is 6371 × π/180 ≈ 111.195 km.
        assertEquals(111.195, CoordinateGeo.distanzakmfnz(0.0, 0.0, 1.0, 0.0), 1e-3)
        // Moving east along the equator gives a bearing of 90 degrees.
        assertEquals(90.0, CoordinateGeo.direzionefnz(0.0, 0.0, 0.0, 1.0), 1e-9)
    }

    @Test
    fun calcoloElettrico() {
        // Two of the four positions are given, and the first list names them, index 3 then index
        // 1; the other two are derived.
        val valori = listOf(null, 2.0, null, 100.0)
        // With 2 at index 1 and 100 at index 3: index 0 = 100 / 2 = 50 and index 2 = 100 / 2² =
        // 25.
        assertEquals(listOf(50.0, 2.0, 25.0, 100.0), CalcoloElettrico.calcolafnz(listOf(3, 1), valori))
        // With 5 at index 2 and 20 at index 3: index 1 = √(20/5) = 2 and index 0 = √(20 × 5) = 10.
        assertEquals(listOf(10.0, 2.0, 5.0, 20.0), CalcoloElettrico.calcolafnz(listOf(2, 3), listOf(null, null, 5.0, 20.0)))
        // A zero at index 2 leaves index 1 undetermined as null, while index 0 becomes 0.
        assertEquals(listOf(0.0, null, 0.0, 20.0), CalcoloElettrico.calcolafnz(listOf(2, 3), listOf(null, null, 0.0, 20.0)))
        // Naming the same position twice gives only one known value, so nothing is derived.
        assertEquals(listOf(12.0, null, null, null), CalcoloElettrico.calcolafnz(listOf(0, 0), listOf(12.0, null, null, null)))
    }

    @Test
    fun formuleInRiga() {
        val sistema = Formula("S", listOf("x + y = 10", "x - y = 2"))
        // rigafnz joins the name and each equation with '|', the form that darigafnz reads back.
        assertEquals("S|x + y = 10|x - y = 2", sistema.rigafnz())
        assertEquals(listOf("x", "y"), sistema.variabilifnz())
        // Blanks around the line and empty parts between separators are dropped.
        assertEquals(listOf("a=b"), Formula.darigafnz(" nome || a=b ")!!.equazioni)
        // Null is returned for more than two equations, for an equation without '=', or for a name
        // alone.
        assertNull(Formula.darigafnz("nome|a=b|c=d|e=f"))
        assertNull(Formula.darigafnz("nome|ab"))
        assertNull(Formula.darigafnz("solonome"))
        // puliscifnz turns the separators '|' and newline into spaces and trims, so a typed name
        // cannot break the line format.
        assertEquals("a b", Formula.puliscifnz(" a|b\n"))
        // The saved order "C;X;;A" puts C and A first and skips the unknown X and the empty entry.
        // B, which the string leaves out, is then appended.
        assertEquals(listOf("C", "A", "B"), ordinaconversionifnz(listOf("A", "B", "C"), "C;X;;A"))
    }

    @Test
    fun coordinateDaTestoLetto() {
        // estraifnz finds a UTM triple anywhere in the text, here on a second line.
        assertEquals("32T 514839 5034473", OcrCoordinate.estraifnz("Punto\n32T 514839 5034473")!!.utm)
        // Degree values are assigned by their hemisphere letters, not by order, so a longitude
        // written first still lands in longitudine.
        val latlon = OcrCoordinate.estraifnz("lon 9°11'24\"E lat 45°27'51\"N")!!
        assertEquals("45°27'51\"N", latlon.latitudine)
        assertEquals("9°11'24\"E", latlon.longitudine)
        // A bare decimal pair is read as latitude then longitude, with the digits kept as written.
        val decimali = OcrCoordinate.estraifnz("GPS 45.4642, 9.1900")!!
        assertEquals("45.4642" to "9.1900", decimali.latitudine to decimali.longitudine)
        // Una UTM dalla zona impossibile lascia cercare latitudine e longitudine.
        assertEquals("45.4642", OcrCoordinate.estraifnz("75T 514839 5034473 45.4642 9.19")!!.latitudine)
        // Text with no coordinates gives null.
        assertNull(OcrCoordinate.estraifnz("12+3x4"))
    }

    @Test
    fun espressioneLettaRipulita() {
        // pulisciespressionefnz turns a letter x into *, drops spaces and drops the trailing '='.
        assertEquals("2*3", pulisciespressionefnz("2 x 3 ="))
        // Letters read in place of digits are mapped back, so O becomes 0, and ':' becomes '/'.
        assertEquals("10/2", pulisciespressionefnz("1O:2"))
        // A letter l is read as the digit 1.
        assertEquals("100+112", pulisciespressionefnz("1OO+ll2"))
        // The comma becomes a point, × and − become ASCII operators, and a trailing '?' is
        // dropped.
        assertEquals("1.5*4-1", pulisciespressionefnz("l,5 × 4 − 1?"))
        assertEquals("(7.5-2)*3/4", pulisciespressionefnz("(7.5-2)x3÷4="))
    }
}
