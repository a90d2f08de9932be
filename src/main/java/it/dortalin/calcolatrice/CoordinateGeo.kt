/*
 * Converts positions between decimal degrees, sexagesimal text and UTM grid references on the
 * ellipsoid set by semiasse and appiattimento. Text comes in through leggigradifnz or dautmfnz and
 * goes out through the formatters. Their String.format calls all pass Locale.US, so decimals use a
 * dot. Both UTM directions share calcolaN and rettificatafnz and then apply three-term
 * trigonometric series.
 */
package it.dortalin.calcolatrice

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

object CoordinateGeo {

    // Conversioni geografiche tra WGS84 e formato UTM (Universal Transverse Mercator).

    private const val semiasse = 6_378_137.0
    private const val appiattimento = 0.0033528106647474805
    /**
     * Scales every projected offset in versoutmfnz, and dautmfnz divides by it to undo that.
     */
    private const val scalacentrale = 0.9996
    // Bande di latitudine UTM da 8° a partire da -80°; quelle prima di N sono nell'emisfero sud
    private const val bande = "CDEFGHJKLMNPQRSTUVWX"

    // Converte una stringa di gradi decimali o in formato misto decimale-sessagesimale.
    // Accetta punti, virgole e segni negativi o flag emisfero.
    fun leggigradifnz(testo: String, latitudineflag: Boolean): Double? {
        // Commas become dots so "45,5" reads as 45.5, and upper case lets the checks below look
        // only for S, W and O.
        val pulito = testo.trim().uppercase().replace(',', '.')
        if (pulito.isEmpty()) return null
        val numeri = Regex("[0-9]+(?:\\.[0-9]+)?").findAll(pulito).map { it.value.toDouble() }.toList()
        if (numeri.isEmpty()) return null
        var v = numeri[0]
        // Later numbers are minutes and seconds, so "12 30 36" gives 12 + 0.5 + 0.01 = 12.51;
        // numbers after the third are ignored.
        if (numeri.size > 1) v += numeri[1] / 60.0
        if (numeri.size > 2) v += numeri[2] / 3600.0
        // A leading minus or a hemisphere letter anywhere in the text flips the sign, so
        // 12°30'36"W is -12.51 as a longitude.
        if (pulito.startsWith("-") || (latitudineflag && pulito.contains('S')) || (!latitudineflag && (pulito.contains('W') || pulito.contains('O')))) v = -v
        val massimo = if (latitudineflag) 90.0 else 180.0
        return if (abs(v) <= massimo) v else null
    }

    // Formatta a 6 decimali.
    fun decimalifnz(v: Double): String = String.format(Locale.US, "%.6f", v)

    /**
     * Zero counts as N or E, and O is the west letter that leggigradifnz also accepts.
     */
    private fun emisfero(v: Double, latitudineflag: Boolean) = if (latitudineflag) { if (v >= 0) "N" else "S" } else { if (v >= 0) "E" else "O" }

    // Formatta in gradi°-minuti'-secondi" con emisfero.
    fun gradiminutisecondifnz(v: Double, latitudineflag: Boolean): String { val a=abs(v); var d=floor(a).toInt(); val p=a-d; var m=floor(p*60.0).toInt(); var s=Math.round((p-m/60.0)*3600.0*100.0)/100.0; if(s>=60){s-=60;m+=1}; if(m>=60){m-=60;d+=1}; return String.format(Locale.US, "%d°%02d'%05.2f\"%s", d,m,s,emisfero(v,latitudineflag)) }
    /**
     * Minutes round to four decimals before the carry check, so 10.9999999 becomes 11° 00.0000'.
     */
    fun gradiminutidecimalifnz(v: Double, latitudineflag: Boolean): String { val a=abs(v); var d=floor(a).toInt(); var m=Math.round((a-d)*60.0*10000.0)/10000.0; if(m>=60){m-=60;d+=1}; return String.format(Locale.US, "%d° %07.4f' %s", d,m,emisfero(v,latitudineflag)) }
    /**
     * Haversine distance on a sphere of radius r; the ellipsoid constants play no part here.
     */
    fun distanzakmfnz(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double { val r=6371.0088; val p1=Math.toRadians(lat1); val p2=Math.toRadians(lat2); val dp=Math.toRadians(lat2-lat1); val dl=Math.toRadians(lon2-lon1); val a=sin(dp/2)*sin(dp/2)+cos(p1)*cos(p2)*sin(dl/2)*sin(dl/2); return 2*r*atan2(sqrt(a), sqrt(1-a)) }
    /**
     * atan2 gives a value in -180..180, and adding 360 then taking %360 maps it into [0, 360), so
     * due west gives 270.
     */
    fun direzionefnz(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double { val p1=Math.toRadians(lat1); val p2=Math.toRadians(lat2); val dl=Math.toRadians(lon2-lon1); val y=sin(dl)*cos(p2); val x=cos(p1)*sin(p2)-sin(p1)*cos(p2)*cos(dl); return (Math.toDegrees(atan2(y,x))+360)%360 }
    private fun calcolaN() = appiattimento / (2.0 - appiattimento)
    /**
     * Rectifying radius from a series in n; together with scalacentrale it sets the metre scale of
     * easting and northing.
     */
    private fun rettificatafnz(): Double { val n=calcolaN(); return (semiasse/(1+n))*(1+n*n/4+n*n*n*n/64) }

    // Converte coordinate in UTM con zona e banda.
    fun versoutmfnz(lat: Double, lon: Double): Utm? { if(lat < -80 || lat > 84) return null; val zona=(floor((lon+180)/6).toInt()+1).coerceIn(1,60); val lam0=Math.toRadians(zona*6.0-183); val n=calcolaN(); val a=rettificatafnz(); val alfa=doubleArrayOf(n/2-2*n*n/3+5*n*n*n/16, 13*n*n/48-3*n*n*n/5, 61*n*n*n/240); val phi=Math.toRadians(lat); val dl=Math.toRadians(lon)-lam0; val t=sinh(atanh(sin(phi))-2*sqrt(n)/(1+n)*atanh(2*sqrt(n)/(1+n)*sin(phi)))
        // Zone depends on longitude only and is clamped, so lon 180 gives 60; lon 12.5 gives zone
        // 33 with central meridian 15°. South adds 10,000,000 to northing. The band index
        // floor((lat+80)/8) is clamped, so lat 84 gives X and lat 45 gives index 15, which is T.
        val xi0=atan2(t,cos(dl)); val eta0=atanh(sin(dl)/sqrt(1+t*t)); var xi=xi0; var eta=eta0; for(j in 1..3){xi+=alfa[j-1]*sin(2.0*j*xi0)*cosh(2.0*j*eta0); eta+=alfa[j-1]*cos(2.0*j*xi0)*sinh(2.0*j*eta0)}; val est=500_000+scalacentrale*a*eta; val nord=(if(lat<0)10_000_000.0 else 0.0)+scalacentrale*a*xi; val banda=bande[(floor((lat+80)/8).toInt()).coerceIn(0,bande.length-1)]; return Utm(zona,banda,est,nord)
    }

    // Converte una stringa UTM (zona, banda, est, nord) in latitudine e longitudine.
    fun dautmfnz(testo: String): Pair<Double,Double>? { val r=Regex("^\\s*(\\d{1,2})\\s*([C-HJ-NP-X])\\s+(\\d+(?:\\.\\d+)?)\\s+(\\d+(?:\\.\\d+)?)\\s*$"); val m=r.find(testo.trim().uppercase().replace(',', '.')) ?: return null; val zona=m.groupValues[1].toInt(); if(zona !in 1..60) return null; val banda=m.groupValues[2][0]; val est=m.groupValues[3].toDouble(); val nord=m.groupValues[4].toDouble()-(if(banda < 'N') 10_000_000.0 else 0.0); val n=calcolaN(); val a=rettificatafnz(); val beta=doubleArrayOf(n/2-2*n*n/3+37*n*n*n/96, n*n/48+n*n*n/15, 17*n*n*n/480); val delta=doubleArrayOf(2*n-2*n*n/3-2*n*n*n, 7*n*n/3-8*n*n*n/5, 56*n*n*n/15); val eta=(est-500_000)/(scalacentrale*a); val xi=nord/(scalacentrale*a); var etaPrime=eta; var xiPrime=xi; for(j in 1..3){etaPrime-=beta[j-1]*cos(2.0*j*xi)*sinh(2.0*j*eta); xiPrime-=beta[j-1]*sin(2.0*j*xi)*cosh(2.0*j*eta)}; val tau=sin(xiPrime)/cosh(etaPrime); val chi=asin(tau); var phi0=chi; for(j in 1..3) phi0+=delta[j-1]*sin(2.0*j*chi); val lon0=Math.toRadians(zona*6.0-183)+atan2(sinh(etaPrime),cos(xiPrime)); val lat=Math.toDegrees(phi0); val lon=Math.toDegrees(lon0); return if(abs(lat)<=90 && abs(lon)<=180) Pair(lat,lon) else null }
    /**
     * Rounds to whole metres in the shape dautmfnz parses, e.g. "33T 500000 4983000". There, a
     * band letter before N subtracts the southern 10,000,000, and an easting of 500000 yields the
     * zone's central meridian.
     */
    fun utmtestofnz(u: Utm): String = String.format(Locale.US, "%d%c %.0f %.0f", u.zona,u.banda,u.est,u.nord)
    class Utm(val zona: Int, val banda: Char, val est: Double, val nord: Double)
}
