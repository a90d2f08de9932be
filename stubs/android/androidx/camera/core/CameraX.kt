// Stand-in for CameraX (androidx.camera.core), which no registry here serves: a device cannot be
// had, so the "sensor" is a picture file named by the system property fotocamera.immagine. Only the
// members that LeggiFormulaFotocamera calls are here.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.Executor

/** Base of the use cases that ProcessCameraProvider binds. */
abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    /** Receives the preview frames; the stand-in sends none. */
    interface SurfaceProvider

    private var fornitore: SurfaceProvider? = null

    fun setSurfaceProvider(fornitore: SurfaceProvider?) {
        this.fornitore = fornitore
    }

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
}

class ImageCaptureException(messaggio: String) : Exception(messaggio)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    /** Reads the picture named by fotocamera.immagine; without a readable one, reports onError. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val percorso = System.getProperty("fotocamera.immagine")
        val immagine = percorso?.takeIf { File(it).canRead() }?.let { BitmapFactory.decodeFile(it) }
        executor.execute {
            if (immagine == null) {
                callback.onError(ImageCaptureException("Nessuna immagine dal sensore: $percorso"))
            } else {
                callback.onCaptureSuccess(object : ImageProxy {
                    override val imageInfo = object : ImageInfo {
                        override val rotationDegrees = 0
                    }
                    override fun toBitmap() = immagine
                    override fun close() {}
                })
            }
        }
    }

    class Builder {
        fun build() = ImageCapture()
    }
}
