/*
 * Checks that a photo from the gallery or the camera is scaled, encoded as JPEG and uploaded as a
 * data URI for an inventory item. The test opens the image chooser from the product editor. The
 * gallery result is fed through a registered content stream, and the camera result through the
 * file named in the camera intent. The test then reads the server's images collection.
 */
package cl.teldarix.erp.velnevex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import erpserver.ErpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Real image codecs, so the picked photo is decoded, scaled and encoded as JPEG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ImageTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }

    @After fun down() {
        closeApp()
        server.stop()
    }

    @Test
    fun j40GalleryAndCameraPhotosAreScaledToJpegAndUploaded() {
        val screen = management(server).click("Inventario").waitFor("Leche entera 1 L").click("Stock bajo").waitFor("Medialuna")
        screen.until { screen.texts().none { it == "Leche entera 1 L" } }
        screen.click("Editar").waitFor("Editar producto").click("Cambiar imagen")
        // The system chooser opens on the gallery (and offers the camera).
        val activity = shadowOf(screen.activity)
        // The chooser is the next activity started for result. Its EXTRA_INTENT holds the gallery
        // and its EXTRA_INITIAL_INTENTS the camera.
        val chooser = activity.nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val gallery = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        // The gallery hands back a 2400x1000 PNG.
        val photo = Bitmap.createBitmap(2400, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/42")
        // The content resolver shadow returns the PNG bytes when the app opens this URI.
        shadowOf(screen.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        activity.receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        screen.waitFor("Imagen guardada")
        // The backend got a JPEG no wider than 1200 px, and the item points at it.
        val image = server.records("biz-cafe-andes", "images").single()["data"]!!.jsonPrimitive.content
        assertTrue(image.startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(image.substringAfter(","), Base64.DEFAULT)
        val sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The width is capped at 1200 and the ratio kept: 1000 × 1200 / 2400 = 500.
        assertEquals(1200 to 500, sent.width to sent.height)
        val item = server.records("biz-cafe-andes", "inventory").single { it["id"]!!.jsonPrimitive.content == "inv-cafe-3" }
        // The stored path is the item id with the extension of the uploaded JPEG.
        assertEquals("inv-cafe-3.jpeg", item["localImagePath"]!!.jsonPrimitive.content)
        // ProductImagePreview decodes such a data URI into the picture it shows.
        val shown = decodeDataUriImageBitmap(image)!!
        assertEquals(1200 to 500, shown.width to shown.height)
        // The camera, offered in the same chooser, writes a 1000x3000 photo to the file it was given.
        screen.click("Cambiar imagen")
        val again = activity.nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val camera = again.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        @Suppress("DEPRECATION")
        val target = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is written into files/images under the file name taken from EXTRA_OUTPUT,
        // where the app picks it up.
        File(File(screen.activity.filesDir, "images"), target.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // No data intent is passed, because the picture is already in the file.
        activity.receiveResult(again.intent, Activity.RESULT_OK, null)
        // The second upload is polled on the server, since no confirmation text is waited for.
        screen.until { server.records("biz-cafe-andes", "images").size == 2 }
        val taken = decodeDataUriImageBitmap(server.records("biz-cafe-andes", "images").last()["data"]!!.jsonPrimitive.content)!!
        // Here the height is the longer side: 3000 → 1200 scales by 0.4, so the width of 1000
        // becomes 400.
        assertEquals(400 to 1200, taken.width to taken.height)
    }
}
