/*
 * Checks the Coordinate conversion screen of ActivityPrincipale through the Compose test rule. One
 * test types points by hand and reads the UTM, decimal, distance and bearing lines. The other test
 * acts as the camera app: fotografafnz answers the capture request by writing bytes into the
 * requested uri and returning RESULT_OK. The result of a photo shows up later, so each check after
 * a photo goes through attendifnz or waitUntil, which poll for up to 15 seconds. The @Before step
 * empties the file provider cache and then opens the screen, in that order.
 */
package it.dortalin.calcolatrice

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

// Coordinate scritte e coordinate lette da una foto della fotocamera.
@RunWith(AndroidJUnit4::class)
class CoordinateTest {
    /**
     * Launches ActivityPrincipale before each test; regola.activity is that same instance, and the
     * photo helper wraps it in a Robolectric shadow.
     */
    @get:Rule
    val regola = createAndroidComposeRule<ActivityPrincipale>()

    @Before
    fun aprifnz() {
        // Runs before the screen opens, so the cache is empty before any capture uri is requested
        // in this test.
        svuotacachefileproviderfnz()
        regola.apriconversionefnz("Coordinate")
    }

    /**
     * Label text counts as part of an editable node's text, so a substring match on the label
     * finds the field. The scroll brings fields lower on the long form into reach.
     */
    private fun campofnz(etichetta: String) =
        regola.onNode(hasSetTextAction() and hasText(etichetta, substring = true)).performScrollTo()

    @Test
    fun coordinateScritteDannoUtmDistanzaEDirezione() {
        // Degrees, minutes and seconds become decimal degrees: 45 + 27/60 + 51/3600 = 45.464167.
        // Likewise 9 11 24 gives 9 + 0.183333 + 0.006667 = 9.19. These are the numbers in the
        // Decimali line.
        campofnz("Punto A - latitudine").performTextInput("45°27'51\"N")
        campofnz("Punto A - longitudine").performTextInput("9 11 24 E")
        // Longitude 9.19 gives UTM zone floor((9.19 + 180) / 6) + 1 = 32. Latitude 45.46 lies in
        // the 40 to 48 degree band, whose letter is T.
        regola.onNodeWithText("UTM (WGS84): 32T ", substring = true).assertExists()
        regola.onNodeWithText("Decimali: 45.464167, 9.190000").assertExists()
        campofnz("Punto B - latitudine").performTextInput("41.9028")
        campofnz("Punto B - longitudine").performTextInput("12.4964")
        // The comma in 476,88 is a locale decimal separator. Both this line and the next are
        // prefix matches, so the bearing check accepts any value whose text starts with 1.
        regola.onNodeWithText("Distanza: 476,88", substring = true).assertExists()
        regola.onNodeWithText("Direzione iniziale: 1", substring = true).assertExists()
        // A non-numeric latitude sets the Error semantics only on the field that holds it. Point A
        // stays without an error.
        campofnz("Punto B - latitudine").performTextReplacement("abc")
        campofnz("Punto B - latitudine").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        campofnz("Punto A - latitudine").assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Error))
    }

    // Fa la parte dell'app fotocamera: scrive il file nell'uri chiesto e risponde RESULT_OK.
    private fun fotografafnz(contenuto: ByteArray) {
        // Pressing the photo button must start an activity for result. Otherwise
        // nextStartedActivityForResult below has nothing to return.
        regola.toccafnz("Fotografa la coordinata (rilievo)")
        val attivita = shadowOf(regola.activity)
        // Takes the pending request. Its intent carries, in EXTRA_OUTPUT, the uri the camera has
        // to write into.
        val richiesta = attivita.nextStartedActivityForResult
        // The single-argument getParcelableExtra is deprecated on newer APIs but still works.
        @Suppress("DEPRECATION")
        val uri = richiesta.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The bytes go through the content resolver, so they end up where the app will read the
        // photo back.
        regola.activity.contentResolver.openOutputStream(uri)!!.use { it.write(contenuto) }
        // The result Intent is empty because a full-size capture leaves its data in the uri, not
        // in the returned intent.
        attivita.receiveResult(richiesta.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Uses onAllNodes so that an empty match just keeps the poll going instead of failing. Waiting
     * past 15_000 ms fails the test.
     */
    private fun attendifnz(testo: String) = regola.waitUntil(15_000) {
        regola.onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun fotoDellaCoordinataRiempieICampi() {
        // The relative path resolves against the test's working directory.
        fotografafnz(File("src/test/resources/immagini/latlon.png").readBytes())
        attendifnz("UTM (WGS84): 32T")
        // The field shows four decimals and a hemisphere letter, while the Decimali line shows six
        // decimals.
        campofnz("Punto A - latitudine").assert(hasText("45.4642 N"))
        campofnz("Punto A - longitudine").assert(hasText("9.1900 E"))
        fotografafnz(File("src/test/resources/immagini/utm.png").readBytes())
        // The second photo fills the UTM field. Its text is set asynchronously, so the wait reads
        // EditableText until it equals the whole expected string.
        regola.waitUntil(15_000) { campofnz("oppure UTM").fetchSemanticsNode().config
            .getOrNull(SemanticsProperties.EditableText)?.text == "32T 514839 5034473" }
        // Come su un telefono, dati che non sono un'immagine non danno una bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Bytes that are not an image fail to decode, and the screen then shows the failure
        // message that the next line waits for.
        fotografafnz("non e' una foto".toByteArray())
        attendifnz("Lettura della foto non riuscita.")
    }
}
