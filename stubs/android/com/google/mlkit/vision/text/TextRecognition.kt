// Stand-in for ML Kit text recognition (its engine is native Android code that cannot run here):
// the reading is handed to Debian's Tesseract (the tesseract command, English model), with the
// picture passed as an 8-bit grey PGM file. Only the members that the app calls are here.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class Text(val text: String)

class TextRecognizer internal constructor() : AutoCloseable {
    fun process(immagine: InputImage): Task<Text> {
        val compito = Task<Text>()
        val bitmap = immagine.bitmap
        val larghezza = bitmap.width
        val altezza = bitmap.height
        val pixel = IntArray(larghezza * altezza)
        bitmap.getPixels(pixel, 0, larghezza, 0, 0, larghezza, altezza)
        thread {
            try {
                compito.completafnz(Text(leggifnz(larghezza, altezza, pixel)), null)
            } catch (e: Exception) {
                compito.completafnz(null, e)
            }
        }
        return compito
    }

    private fun leggifnz(larghezza: Int, altezza: Int, pixel: IntArray): String {
        val file = File.createTempFile("ocr", ".pgm")
        try {
            val grigi = ByteArray(pixel.size) { i ->
                val p = pixel[i]
                (((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000).toByte()
            }
            file.outputStream().use {
                it.write("P5\n$larghezza $altezza\n255\n".toByteArray())
                it.write(grigi)
            }
            val processo = ProcessBuilder("tesseract", file.path, "stdout", "--psm", "6").start()
            val testo = processo.inputStream.bufferedReader().readText()
            val errori = processo.errorStream.bufferedReader().readText()
            if (processo.waitFor() != 0) throw IOException("tesseract: $errori")
            return testo.trim()
        } finally {
            file.delete()
        }
    }

    override fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(opzioni: TextRecognizerOptions) = TextRecognizer()
}
