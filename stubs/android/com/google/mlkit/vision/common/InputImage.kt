// Stand-in for ML Kit's InputImage (its engine is native Android code that cannot run here): it
// holds the picture that the TextRecognizer stand-in hands to Tesseract.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)

        /** Throws IOException when the uri cannot be read as a picture. */
        @JvmStatic
        fun fromFilePath(contesto: Context, uri: Uri): InputImage {
            val immagine = contesto.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Immagine illeggibile: $uri")
            return InputImage(immagine, 0)
        }
    }
}
