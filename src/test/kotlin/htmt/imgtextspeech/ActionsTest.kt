/*
 * Robolectric tests that click the action buttons on MainActivity and MemoActivity and check the
 * results through shadows: permission requests, files in the Download folder, toasts, the
 * TextToSpeech shadow, started intents and the clipboard. The helpers main and memo build a fully
 * set-up activity and then overwrite its text view, so each test decides which text a button acts
 * on. The save test depends on the order of its steps: empty text, then text without permission,
 * then a granted permission with the folder missing, then the saves that succeed.
 */
package htmt.imgtextspeech

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Save, speak, share and copy on both screens: MainActivity acts on tv_result, MemoActivity on the edited memo. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the whole launch lifecycle first, so the text set afterwards replaces whatever
     * the activity put into tv_result while starting.
     */
    private fun main(text: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .apply { findViewById<TextView>(R.id.tv_result)!!.text = text }

    /**
     * The memo opens with the extra "opened" and is then edited, so a button that reads the intent
     * extra instead of the EditText would fail the assertions.
     */
    private fun memo(edited: String) = Robolectric.buildActivity(MemoActivity::class.java,
        Intent(app, MemoActivity::class.java).putExtra("text", "opened")).setup().get()
        .apply { findViewById<EditText>(R.id.memo)!!.setText(edited) }

    /**
     * The !! makes a test fail at once if the id is missing from the current layout; the Boolean
     * that performClick returns is ignored.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun saveWritesADatedFileOnlyWithStoragePermission() {
        val download = File("/storage/emulated/0/Download").apply { mkdirs() }
        // This snapshot lets the later check prove that no file appeared while the permission was
        // missing.
        val before = download.list()!!.toSet()
        val main = main("")
        main.click(R.id.btnCapture)
        // With empty text, capture does not ask for the permission at all.
        assertNull(shadowOf(main).lastRequestedPermission)

        main.findViewById<TextView>(R.id.tv_result)!!.text = "hello"
        main.click(R.id.btnCapture)
        val asked = shadowOf(main).lastRequestedPermission
        // Request code 1 belongs to the storage request; the camera request in RecognitionTest
        // uses 100.
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        assertEquals(before, download.list()!!.toSet())
        assertNull(ShadowToast.getLatestToast())

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // File.delete removes a directory only when it is empty, so this also asserts that nothing
        // was left in Download; the write that follows then fails and shows an "Error: " toast.
        assertTrue(download.delete())
        main.click(R.id.btnCapture)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
        download.mkdirs()
        // This pattern gives 14 digits, which matches the \d{14} group below.
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        for ((screen, text) in listOf(main to "hello", memo("edited") to "edited")) {
            // The stamp must lie between the times taken before and after the click; the strings
            // have a fixed width, so string order is time order.
            val start = format.format(Date())
            screen.click(R.id.btnCapture)
            val path = ShadowToast.getTextOfLatestToast().removePrefix("Saved to: ")
            val stamp = Regex("/storage/emulated/0/Download/img2txt-(\\d{14})\\.txt").matchEntire(path)!!.groupValues[1]
            assertTrue(stamp in start..format.format(Date()))
            assertEquals(text, File(path).readText())
            // The saved file is removed so that later runs start from the same folder.
            File(path).delete()
        }
    }

    @Test
    fun speakSpeaksTheTextStopsASpeakingEngineAndShutsItDownWithTheScreen() {
        // The controller is kept so that the test can destroy the activity and check the engine
        // shutdown.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<TextView>(R.id.tv_result)!!.text = "hello"
        main.click(R.id.btnSpeak)
        val tts = shadowOf(main.utils!!.tts)
        assertEquals("hello", tts.lastSpokenText)
        // QUEUE_FLUSH means new text replaces any queued speech instead of waiting behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        val first = main.utils!!.mostRecentUtteranceID
        assertEquals(first, ShadowTextToSpeech.getLastParams()!!.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID))
        main.click(R.id.btnSpeak)
        // Each speak call gets a fresh utterance id.
        assertNotEquals(first, main.utils!!.mostRecentUtteranceID)
        controller.destroy()
        assertTrue(tts.isShutdown)

        val memoController = Robolectric.buildActivity(MemoActivity::class.java).setup()
        val memo = memoController.get()
        memo.findViewById<EditText>(R.id.memo)!!.setText("edited")
        memo.click(R.id.btnSpeak)
        assertEquals("edited", shadowOf(memo.utils!!.tts).lastSpokenText)
        // Robolectric's engine never reports speaking, so one that does stands in for it.
        val speaking = object : TextToSpeech(app, null) { override fun isSpeaking() = true }
        // tts can be reassigned, so the swapped engine is the one that the next click and the
        // destroy act on.
        memo.utils!!.tts = speaking
        memo.click(R.id.btnSpeak)
        assertTrue(shadowOf(speaking).isStopped)
        // On an engine that is speaking, a click only stops it and speaks nothing new.
        assertNull(shadowOf(speaking).lastSpokenText)
        memoController.destroy()
        assertTrue(shadowOf(speaking).isShutdown)
    }

    @Test
    fun shareOffersTheTextToAChooser() {
        val empty = main("")
        empty.click(R.id.btnShare)
        // Empty text starts no activity, not even the chooser.
        assertNull(shadowOf(empty).nextStartedActivity)
        for ((screen, text) in listOf(main("hello") to "hello", memo("edited") to "edited")) {
            screen.click(R.id.btnShare)
            val chooser = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("Send to:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            // The ACTION_SEND intent travels inside the chooser as EXTRA_INTENT.
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("text/plain", send.type)
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun copyPutsTheMemoTextOnTheClipboard() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        memo("edited").click(R.id.btnClipboard)
        assertEquals("Copied to Clip Tray", ShadowToast.getTextOfLatestToast())
        // Copying an empty memo leaves the earlier clip in place, so the clipboard still holds
        // "edited".
        memo("").click(R.id.btnClipboard)
        assertEquals("edited", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("text/plain", clipboard.primaryClipDescription!!.getMimeType(0))
    }
}
