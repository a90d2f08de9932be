// Stand-in for CameraX's ProcessCameraProvider (see androidx/camera/core/CameraX.kt): binding only
// records the use cases, as there is no camera device to open.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val legati = mutableListOf<UseCase>()

    fun unbindAll() {
        legati.clear()
    }

    fun bindToLifecycle(proprietario: LifecycleOwner, selettore: CameraSelector, vararg casi: UseCase) {
        legati.addAll(casi)
    }

    companion object {
        private val unico = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(contesto: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(unico) }
    }
}
