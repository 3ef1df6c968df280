/*
 * End-to-end tests of MainActivity's live text recognition under Robolectric. A fake surface
 * creation starts the CameraSource, and showFrame pushes a drawn frame through the camera's
 * preview callback so that recognized text reaches tv_result. The camera helper reads private
 * fields by reflection, so it depends on how the activity and CameraSource store their state.
 * Other tests cover the camera permission request with code 100, a recognizer that is not
 * operational, a device with no back camera, and tapping the preview to stop and restart the
 * camera.
 */
package htmt.imgtextspeech

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Camera
import android.os.Looper
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.text.TextRecognizer
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte

/** Live recognition on MainActivity: the real CameraSource on Robolectric's camera, frames read by stubs/. */
@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A back-facing camera with id 0 is registered before every test; the no-back-camera test
     * clears it again.
     */
    @Before
    fun addBackCamera() =
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Calling surfaceCreated on every registered callback with the shadow's fake holder acts as
     * the preview surface becoming ready, which starts the camera or asks for the permission.
     */
    private fun MainActivity.createSurface() {
        val holder = shadowOf(surface_camera_preview).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /** The camera that the activity's CameraSource holds; null while it is stopped. */
    private fun MainActivity.camera(): Camera? {
        // The property is stored through a delegate object; its "value" field holds the
        // CameraSource itself.
        val source = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(this, "mCameraSource\$delegate"), "value")
        // This takes the first declared field of type Camera, which is null while the source is
        // stopped.
        val field = CameraSource::class.java.declaredFields.first { it.type == Camera::class.java }
        return field.apply { isAccessible = true }.get(source) as Camera?
    }

    /** Draws the lines into an NV21 preview frame, hands it over in one of CameraSource's buffers, and waits until it is read. */
    private fun MainActivity.showFrame(vararg lines: String) {
        val camera = camera()!!
        val size = camera.parameters.previewSize
        // A one-byte-per-pixel grey raster has the same layout as the luma plane that opens an
        // NV21 frame.
        val image = BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, size.width, size.height)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 28)
            lines.forEachIndexed { i, line -> drawString(line, 20, 60 + 40 * i) }
        }
        val grey = (image.raster.dataBuffer as DataBufferByte).data
        val shadow = shadowOf(camera)
        val frame = shadow.addedCallbackBuffers.first()
        grey.copyInto(frame)
        // An NV21 buffer is width*height*3/2 bytes, so for a 640x480 preview the 307200 luma bytes
        // are followed by 153600 chroma bytes; 128 sets them to neutral.
        frame.fill(128.toByte(), grey.size)
        // Recognition runs off the test thread, and a buffer is handed back to the camera once the
        // frame has been read, so a growing count is the signal to stop waiting.
        val handedBack = shadow.addedCallbackBuffers.size
        shadow.invokePreviewCallback(frame)
        val deadline = System.currentTimeMillis() + 60_000
        // The loop polls every 20 ms for up to 60 s; a timeout does not fail here, but the
        // assertions that follow would.
        while (shadow.addedCallbackBuffers.size == handedBack && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Idling the main looper runs the UI updates that the recognition thread posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun textInCameraFramesLandsOnTvResult() {
        shadowOf(app).grantPermissions(CAMERA)
        val main = start()
        main.createSurface()
        assertTrue(shadowOf(main.camera()).isPreviewing)
        // The two empty lines leave a gap, so the text reads as two blocks, and each block ends up
        // on its own line followed by "\n".
        main.showFrame("HELLO WORLD", "", "", "Speak me")
        assertEquals("HELLO WORLD\nSpeak me\n", main.tv_result.text.toString())
        // A frame with no text leaves the earlier result in place.
        main.showFrame()
        assertEquals("HELLO WORLD\nSpeak me\n", main.tv_result.text.toString())
    }

    @Test
    fun withoutPermissionTheSurfaceAsksAndOnlyTheCameraGrantStartsIt() {
        val main = start()
        main.createSurface()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        assertNull(main.camera())
        // Without the permission, a tap on the preview does not start the camera either.
        main.surface_camera_preview.performClick()
        assertNull(main.camera())

        shadowOf(app).grantPermissions(CAMERA)
        // A grant that arrives with any request code other than 100 is ignored.
        main.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertNull(main.camera())
        main.onRequestPermissionsResult(100, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertTrue(shadowOf(main.camera()).isPreviewing)
        main.surface_camera_preview.performClick()
        assertNull(main.camera())
    }

    @Implements(TextRecognizer::class)
    class NotOperational { @Implementation fun isOperational() = false }

    @Test
    @Config(shadows = [NotOperational::class])
    fun withARecognizerNotOperationalATapOnThePreviewDoesNothing() {
        shadowOf(app).grantPermissions(CAMERA)
        start().surface_camera_preview.performClick()
    }

    @Test
    fun withNoBackCameraTheSurfaceToastsTheError() {
        ShadowCamera.clearCameraInfo()
        shadowOf(app).grantPermissions(CAMERA)
        start().createSurface()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
    }

    @Test
    fun tappingThePreviewStopsAndStartsTheCameraKeepingTheText() {
        shadowOf(app).grantPermissions(CAMERA)
        val main = start()
        main.createSurface()
        main.tv_result.text = "kept"
        val running = main.camera()
        main.surface_camera_preview.performClick()
        // Stopping releases the camera but keeps the recognized text.
        assertTrue(shadowOf(running).isReleased)
        assertNull(main.camera())
        assertEquals("kept", main.tv_result.text.toString())
        main.surface_camera_preview.performClick()
        assertTrue(shadowOf(main.camera()).isPreviewing)
    }
}
