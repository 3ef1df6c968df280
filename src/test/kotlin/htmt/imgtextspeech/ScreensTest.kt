/*
 * Checks that the launcher opens MainActivity with its preview, ad, text and button views. The
 * memo button must pass tv_result's text in the "text" extra, and MemoActivity must show that
 * text, or an empty memo when the extra is missing.
 */
package htmt.imgtextspeech

import android.content.Intent
import android.view.SurfaceView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun launcherOpensMainScreenWithItsViews() {
        // The launch intent comes from the manifest's launcher entry, so this checks the manifest
        // as well as the class.
        val launch = context.packageManager.getLaunchIntentForPackage("htmt.imgtextspeech")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertNotNull(activity.findViewById<SurfaceView>(R.id.surface_camera_preview))
        assertNotNull(activity.findViewById<AdView>(R.id.adView))
        // Each button is looked up as a TextView, which Button extends.
        for (id in intArrayOf(R.id.tv_result, R.id.btnCapture, R.id.btnPreview1, R.id.btnSpeak, R.id.btnShare)) {
            assertNotNull(activity.findViewById<TextView>(id))
        }
    }

    @Test
    fun memoButtonOpensMemoWithTheText() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.tv_result)!!.text = "A\nB\n"
        main.findViewById<TextView>(R.id.btnPreview1)!!.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(MemoActivity::class.java.name, started.component!!.className)
        assertEquals("A\nB\n", started.getStringExtra("text"))

        val memo = Robolectric.buildActivity(MemoActivity::class.java, started).setup().get()
        assertEquals("A\nB\n", memo.findViewById<EditText>(R.id.memo)!!.text.toString())
        assertNotNull(memo.supportActionBar!!.customView)

        // An Intent with no "text" extra gives an empty memo.
        val empty = Robolectric.buildActivity(MemoActivity::class.java, Intent()).setup().get()
        assertEquals("", empty.findViewById<EditText>(R.id.memo)!!.text.toString())
    }
}
