/*
 * Typed access to a private SharedPreferences file named "impostazioni". Nothing is cached in the
 * object: each getter reads the stored value or its default, and each setter writes through
 * apply(), which returns before the write reaches disk. Separate instances therefore share the
 * same values. registraultimafnz keeps a most-recently-used list of at most five conversions.
 */
package it.dortalin.calcolatrice

import android.content.Context

// impostazioni persistenti salvate su disco
class Impostazioni(contesto: Context) {
	/**
	 * Uses the application context so that keeping this object does not hold on to an Activity.
	 */
	private val pref = contesto.applicationContext.getSharedPreferences("impostazioni", Context.MODE_PRIVATE)
	
	var trasparenza: Float
		get() = pref.getFloat("trasparenza", 1.0f)
		set(valore) {
			// Only the setter clamps. Storing 0.05 saves 0.2, and storing 1.5 saves 1.0.
			pref.edit().putFloat("trasparenza", valore.coerceIn(0.2f, 1.0f)).apply()
		}
	
	var posizionex: Int
		get() = pref.getInt("posizionex", 40)
		set(valore) {
			pref.edit().putInt("posizionex", valore).apply()
		}
	
	var posizioney: Int
		get() = pref.getInt("posizioney", 200)
		set(valore) {
			pref.edit().putInt("posizioney", valore).apply()
		}
	
	var larghezza: Int
		get() = pref.getInt("larghezza", 0)
		set(valore) {
			pref.edit().putInt("larghezza", valore).apply()
		}
	
	var altezza: Int
		get() = pref.getInt("altezza", 0)
		set(valore) {
			pref.edit().putInt("altezza", valore).apply()
		}

	var ridottoflag: Boolean
		get() = pref.getBoolean("ridottoflag", false)
		set(valore) {
			pref.edit().putBoolean("ridottoflag", valore).apply()
		}

	var avvioflottanteflag: Boolean
		get() = pref.getBoolean("avvioflottanteflag", false)
		set(valore) {
			pref.edit().putBoolean("avvioflottanteflag", valore).apply()
		}
	
	var ricordastatoflag: Boolean
		get() = pref.getBoolean("ricordastatoflag", false)
		set(valore) {
			pref.edit().putBoolean("ricordastatoflag", valore).apply()
		}
	
	var ultimoflottanteflag: Boolean
		get() = pref.getBoolean("ultimoflottanteflag", false)
		set(valore) {
			pref.edit().putBoolean("ultimoflottanteflag", valore).apply()
		}
	
	var ordineconversioni: String
		get() = pref.getString("ordineconversioni", "") ?: ""
		set(valore) {
			pref.edit().putString("ordineconversioni", valore).apply()
		}
	
	// ultime conversioni usate, stringa con voci "categoria|da|a" separate da ";"
	var ultimeconversioni: String
		get() = pref.getString("ultimeconversioni", "") ?: ""
		set(valore) {
			pref.edit().putString("ultimeconversioni", valore).apply()
		}
	
	// registra una conversione come ultima usata (in testa, senza duplicati)
	fun registraultimafnz(categoria: String, da: Int, a: Int) {
		val voce = "$categoria|$da|$a"
		// Splitting an empty string yields one empty element, which the filter drops. Dropping an
		// equal entry moves it to the front instead of duplicating it.
		val resto = ultimeconversioni.split(";").filter { it.isNotEmpty() && it != voce }
		// For example, "a|1|2;b|3|4" with b|3|4 registered becomes "b|3|4;a|1|2". Beyond five
		// entries, the oldest ones fall off.
		ultimeconversioni = (listOf(voce) + resto).take(5).joinToString(";")
	}
}
