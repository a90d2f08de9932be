/*
 * Runs a Compose screen that asks for the camera permission, shows a back-camera preview with a
 * centred aiming frame and, on a tap, captures a photo, crops it to that frame and reads its text
 * on the device. Remembered Compose state drives the screen. The permission flags choose between a
 * waiting or denied message and the camera view, testoLetto switches to the confirmation screen,
 * and occupato with capture.value enable the read button. The AndroidView factory binds preview
 * and capture to the lifecycle and publishes the ImageCapture, and onRelease unbinds it. The
 * capture callback passes the frame to ritagliariquadrofnz and then to the recognizer, and the
 * crop uses the same 0.9 and 0.2 ratios the Canvas draws.
 */
package it.dortalin.calcolatrice.fotocamera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Schermata fotocamera con riquadro di mira e pulsante Leggi.
 *
 * CameraX gira in-process e on-device; la foto è ritagliata al riquadro e
 * processata in memoria con ML Kit (`ritagliariquadrofnz`).
 */
@Composable
fun LeggiFormulaFotocamera(
    alrisultato: (String) -> Unit,
    allachiusura: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Starts from the current grant, so the LaunchedEffect below skips the request when the
    // permission is already held.
    var permessoConcesso by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Becomes true only after the launcher reports a refusal, which separates the waiting text
    // from the denied text in the permission branch.
    var permessoNegato by remember { mutableStateOf(false) }
    // When not null, this wins over every other branch of the when below; setting it back to null
    // returns to the camera view.
    var testoLetto by remember { mutableStateOf<String?>(null) }
    var messaggio by remember { mutableStateOf("") }
    // True from the tap until capture or recognition ends; it disables the Leggi button and
    // changes its label to the busy text.
    var occupato by remember { mutableStateOf(false) }
    // Written by the provider listener and by onRelease. It stays null until binding succeeds and
    // again after release, which keeps the Leggi button disabled.
    val capture = remember { mutableStateOf<ImageCapture?>(null) }

    // Remembered so a single client serves every recomposition; the DisposableEffect below closes
    // it.
    val recognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    // A refusal sets permessoNegato, and a grant flips permessoConcesso, which recomposes into the
    // camera branch.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concesso ->
        permessoConcesso = concesso
        permessoNegato = !concesso
    }

    // Rilascia il riconoscitore quando la schermata esce dalla composizione.
    DisposableEffect(Unit) {
        onDispose { recognizer.close() }
    }

    // Il permesso è chiesto all'apertura della schermata, se non è già concesso.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once per entry into composition; after a refusal the request
        // is not repeated unless the screen is opened again.
        if (!permessoConcesso) launcher.launch(Manifest.permission.CAMERA)
    }

    // Local copy of the delegated state, so the null check in the when smart-casts it for
    // ConfermaEspressione.
    val testo = testoLetto
    when {
        testo != null -> ConfermaEspressione(
            testoletto = testo,
            allaccettazione = alrisultato,
            alriprova = {
                testoLetto = null
                messaggio = ""
            },
        )

        // Shown both while the request is pending and after a refusal; only the text differs.
        !permessoConcesso -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text =
                        if (permessoNegato) {
                            "Permesso fotocamera negato. Abilitalo dalle impostazioni dell'app per usare questa funzione."
                        } else {
                            "Richiesta permesso fotocamera..."
                        },
                )
                Button(onClick = allachiusura) { Text("Torna indietro") }
            }
        }

        else -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Anteprima della fotocamera posteriore, legata al ciclo di vita della schermata.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).also { previewView ->
                            val providerFuture = ProcessCameraProvider.getInstance(ctx)
                            // Runs on the main thread once the provider is ready. Any exception
                            // only sets the message, so capture stays null and reading stays
                            // disabled.
                            providerFuture.addListener({
                                try {
                                    val provider = providerFuture.get()
                                    val preview =
                                        Preview.Builder().build().also {
                                            it.setSurfaceProvider(previewView.surfaceProvider)
                                        }
                                    val imageCapture = ImageCapture.Builder().build()
                                    // Clears earlier use cases, so a view rebuilt after Riprova
                                    // binds cleanly instead of adding to a previous binding.
                                    provider.unbindAll()
                                    provider.bindToLifecycle(
                                        lifecycleOwner,
                                        CameraSelector.DEFAULT_BACK_CAMERA,
                                        preview,
                                        imageCapture,
                                    )
                                    // Published only after bindToLifecycle returns, so the button
                                    // enables once capture is actually bound.
                                    capture.value = imageCapture
                                } catch (e: Exception) {
                                    messaggio = "Impossibile avviare la fotocamera."
                                }
                            }, ContextCompat.getMainExecutor(ctx))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    // When the view leaves (the confirm screen takes its place, or the screen
                    // closes) the camera is let go; Riprova builds the view again, and the factory
                    // binds it anew.
                    onRelease = {
                        if (capture.value != null) ProcessCameraProvider.getInstance(it.context).get().unbindAll()
                        capture.value = null
                    },
                )

                // Riquadro di mira centrato: delimita l'area che l'utente inquadra sulla
                // formula e che l'app ritaglia prima del riconoscimento (input centrato).
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Worked example: on a 1080 by 2400 canvas the frame is 972 by 480, placed at
                    // left 54 and top 960.
                    val frameW = size.width * 0.9f
                    val frameH = size.height * 0.2f
                    val left = (size.width - frameW) / 2f
                    val top = (size.height - frameH) / 2f
                    drawRect(
                        color = Color.White,
                        topLeft = Offset(left, top),
                        size = Size(frameW, frameH),
                        style = Stroke(width = 4f),
                    )
                }

            // Placed at the bottom centre of the Box, drawn above the preview and the frame.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (messaggio.isNotEmpty()) {
                    Text(text = messaggio, color = Color.White)
                }
                // The click guard repeats the null check, because capture.value can be cleared
                // between composition and the tap.
                Button(
                    enabled = !occupato && capture.value != null,
                    onClick = {
                        val cap = capture.value ?: return@Button
                        occupato = true
                        messaggio = ""
                        cap.takePicture(
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageCapturedCallback() {
                                // Runs on the main executor passed to takePicture, so the state
                                // writes below happen on the main thread.
                                override fun onCaptureSuccess(immagine: ImageProxy) {
                                    // Ritaglio al riquadro: bitmap in memoria.
                                    val ritagliata =
                                        try {
                                            ritagliariquadrofnz(immagine)
                                        } catch (e: Exception) {
                                            null
                                        } finally {
                                            // Closes the proxy whether cropping succeeded or
                                            // threw; the cropped bitmap is separate, so it stays
                                            // usable afterwards.
                                            immagine.close()
                                        }
                                    // A crop failure is reported with the same message as a
                                    // capture error and frees the button.
                                    if (ritagliata == null) {
                                        messaggio = "Scatto non riuscito. Riprova."
                                        occupato = false
                                        return
                                    }
                                    // Rotation 0 because ritagliariquadrofnz has already turned
                                    // the bitmap upright.
                                    val image = InputImage.fromBitmap(ritagliata, 0)
                                    // The listeners are attached without an executor argument;
                                    // each listener clears occupato when it ends.
                                    recognizer.process(image)
                                        .addOnSuccessListener { visionText ->
                                            if (visionText.text.isBlank()) {
                                                messaggio = "Nessun testo riconosciuto. Avvicinati e riprova."
                                            } else {
                                                testoLetto = visionText.text
                                            }
                                            occupato = false
                                        }
                                        .addOnFailureListener {
                                            messaggio = "Lettura non riuscita. Riprova."
                                            occupato = false
                                        }
                                }

                                // Capture errors only show a message and re-enable the button; the
                                // camera binding is left as it is.
                                override fun onError(errore: ImageCaptureException) {
                                    messaggio = "Scatto non riuscito. Riprova."
                                    occupato = false
                                }
                            },
                        )
                    },
                ) {
                    // The label follows occupato, so the user sees the busy text for the whole
                    // capture and recognition.
                    Text(if (occupato) "Lettura..." else "Leggi")
                }
                Button(onClick = allachiusura) { Text("Torna indietro") }
            }
            }
        }
    }
}

/**
 * Ritaglia l'immagine catturata al riquadro di mira (bitmap in memoria), coerente con
 * l'overlay disegnato a schermo: `frameW = 0.9 * W`, `frameH = 0.2 * H`, centrato.
 * Ricavare l'area per RAPPORTI (non in pixel di schermo) la rende indipendente da
 * densità e formato: la foto ha dimensioni proprie, l'anteprima può essere letterboxed.
 */
private fun ritagliariquadrofnz(immagine: ImageProxy): Bitmap {
    // The bitmap keeps the proxy's own resolution, unrelated to the size of the on-screen preview.
    val full = immagine.toBitmap()
    // toBitmap rende nel frame SENSOR (spesso paesaggio); ruotarlo di rotationDegrees lo
    // riporta all'orientamento di visualizzazione, coerente con il riquadro a schermo.
    val matrice = Matrix().apply { postRotate(immagine.imageInfo.rotationDegrees.toFloat()) }
    // Worked example: a 4000 by 3000 sensor image with rotationDegrees 90 becomes 3000 by 4000; at
    // 0 degrees the size is unchanged. The last argument turns on filtering.
    val raddrizzata = Bitmap.createBitmap(full, 0, 0, full.width, full.height, matrice, true)
    // Worked example for 3000 by 4000: w is 2700 and h is 800, truncated towards zero by toInt.
    val w = (raddrizzata.width * 0.9f).toInt()
    val h = (raddrizzata.height * 0.2f).toInt()
    // Continuing the example: x is 150 and y is 1600, which centres the crop like the on-screen
    // frame.
    val x = (raddrizzata.width - w) / 2
    val y = (raddrizzata.height - h) / 2
    // Since w and h are fractions of the size and x and y centre them, x plus w and y plus h stay
    // within the bitmap, so the crop bounds are always valid.
    return Bitmap.createBitmap(raddrizzata, x, y, w, h)
}
