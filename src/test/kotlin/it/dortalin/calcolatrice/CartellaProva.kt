/*
 * A documents provider over the static radice folder, so a test can run the pick-a-folder flow and
 * create and open files there. radice must be set before any call. The id "radice" maps to the
 * folder itself and any other id to the file of that name inside it.
 */
package it.dortalin.calcolatrice

import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File

// Fornitore di documenti su una cartella temporanea: fa la parte di quello di sistema quando il
// test sceglie la cartella in cui salvare il log. La cartella ha id "radice", i file il loro nome.
class CartellaProva : DocumentsProvider() {
    companion object {
        lateinit var radice: File
    }

    override fun onCreate() = true

    private fun filefnz(id: String) = if (id == "radice") radice else File(radice, id)

    private fun righefnz(proiezione: Array<String>?, ids: List<String>) =
        MatrixCursor(proiezione ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            for (id in ids) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, filefnz(id).name)
                .add(Document.COLUMN_MIME_TYPE, if (id == "radice") Document.MIME_TYPE_DIR else "application/json")
        }

    /**
     * Only direct children of the root folder count.
     */
    override fun isChildDocument(genitore: String, id: String) = genitore == "radice" && File(radice, id).exists()

    override fun queryRoots(proiezione: Array<String>?) = MatrixCursor(proiezione ?: emptyArray())

    override fun queryDocument(id: String, proiezione: Array<String>?) = righefnz(proiezione, listOf(id))

    /**
     * Lists radice whatever id is asked for; the !! fails if radice is missing or is not a
     * directory.
     */
    override fun queryChildDocuments(id: String, proiezione: Array<String>?, ordine: String?) =
        righefnz(proiezione, radice.list()!!.toList())

    override fun openDocument(id: String, modo: String, segnale: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(filefnz(id), ParcelFileDescriptor.parseMode(modo))

    /**
     * Creates an empty file named nome in radice, ignoring the parent id and the MIME type, and
     * returns the name as the new id; a file that already exists is kept as it is.
     */
    override fun createDocument(id: String, tipo: String, nome: String): String {
        File(radice, nome).createNewFile()
        return nome
    }
}
