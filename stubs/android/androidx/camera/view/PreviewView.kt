// Stand-in for CameraX's PreviewView (see androidx/camera/core/CameraX.kt): a black view, as there
// is no camera picture to show.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(contesto: Context) : View(contesto) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.BLACK)
    }
}
