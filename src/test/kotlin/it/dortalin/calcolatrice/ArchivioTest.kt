/*
 * Robolectric tests on the application context for what the app persists: editing and importing in
 * ArchivioFormule, the recent-conversions list and the transparency floor in Impostazioni, and log
 * rotation in GestoreLog.
 */
package it.dortalin.calcolatrice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

// Regole di quanto l'app conserva: archivio delle formule, ultime conversioni, log ruotato.
@RunWith(AndroidJUnit4::class)
class ArchivioTest {
    private val contesto: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun archivioDelleFormule() {
        val archivio = ArchivioFormule(contesto)
        // A new archive starts with the built-in examples. Duplicating index 0 puts the copy right
        // after the original, at index 1, with " copia" added to the name.
        assertEquals(ArchivioFormule.predefinitefnz().size, archivio.elencofnz().size)
        archivio.duplicafnz(0)
        assertEquals("Sfera: volume e raggio copia", archivio.elencofnz()[1].nome)
        // Index -1 appends a new formula instead of replacing an existing one.
        archivio.salvafnz(-1, Formula("Mia", listOf("a = b")))
        assertEquals("Mia", archivio.elencofnz().last().nome)
        // L'importazione salta i nomi gia' presenti e le righe illeggibili.
        assertEquals(1, archivio.importafnz("Mia|c = d\nNuova|e = f\nrotta\nNuova|g = h"))
        assertEquals("a = b", archivio.elencofnz().first { it.nome == "Mia" }.equazioni[0])
        // Deleting index 0 removes the original example, so the copy moves to the front; index 99
        // is out of range and leaves the list unchanged.
        archivio.eliminafnz(0)
        archivio.eliminafnz(99)
        assertEquals("Sfera: volume e raggio copia", archivio.elencofnz()[0].nome)
        archivio.ripristinafnz()
        // The lists are compared through rigafnz, the serialized line form, not through object
        // equality.
        assertEquals(ArchivioFormule.predefinitefnz().map { it.rigafnz() }, archivio.elencofnz().map { it.rigafnz() })
        // Cancellate tutte, gli esempi non tornano da soli.
        archivio.scrivifnz(emptyList())
        // Reading through a new ArchivioFormule shows that the empty list was saved, not just held
        // in memory.
        assertEquals(emptyList<Formula>(), ArchivioFormule(contesto).elencofnz())
    }

    @Test
    fun ultimeConversioni() {
        val impostazioni = Impostazioni(contesto)
        for (i in 1..6) impostazioni.registraultimafnz("C$i", i, 0)
        // Newest first and capped at five, so C1 drops out after six entries. Registering C3 again
        // moves it to the front without a duplicate.
        assertEquals("C6|6|0;C5|5|0;C4|4|0;C3|3|0;C2|2|0", impostazioni.ultimeconversioni)
        impostazioni.registraultimafnz("C3", 3, 0)
        assertEquals("C3|3|0;C6|6|0;C5|5|0;C4|4|0;C2|2|0", impostazioni.ultimeconversioni)
        impostazioni.trasparenza = 0.05f
        // Writing 0.05 reads back as 0.2, so transparency has a floor of 0.2.
        assertEquals(0.2f, impostazioni.trasparenza, 0f)
    }

    @Test
    fun logRuotatoTieneErroriEAvvisi() {
        GestoreLog.attivafnz(contesto)
        GestoreLog.scrivilogfnz(contesto, "prova", "primo", "ERRORE")
        GestoreLog.scrivilogfnz(contesto, "prova", "secondo", "WARN")
        GestoreLog.scrivilogfnz(contesto, "prova", "terzo", "OK")
        repeat(500) { GestoreLog.scrivilogfnz(contesto, "prova", "evento $it", "OK") }
        val voci = JSONArray(File(contesto.filesDir, "log_nasosancalc.json").readText())
        // 503 writes leave 502 entries. The ERRORE and WARN entries stay at the front, while
        // "terzo", the oldest OK entry, is gone and "evento 0" follows them.
        assertEquals(502, voci.length())
        assertEquals("primo", voci.getJSONObject(0).getString("azione"))
        assertEquals("secondo", voci.getJSONObject(1).getString("azione"))
        assertEquals("evento 0", voci.getJSONObject(2).getString("azione"))
        // Spento, il log non scrive piu'.
        GestoreLog.disattivafnz(contesto)
        GestoreLog.scrivilogfnz(contesto, "prova", "dopo", "OK")
        assertEquals(502, JSONArray(File(contesto.filesDir, "log_nasosancalc.json").readText()).length())
    }
}
