/*
 * Shows the text passed from MainActivity in a scrolling memo view, with buttons to save it, copy
 * it to the clipboard, speak it or share it through Utils. Each button reads the memo's text at
 * click time. This activity owns its own Utils and speech engine and shuts that engine down in
 * onDestroy.
 */
package htmt.imgtextspeech

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Scroller
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.memo.*

class MemoActivity : AppCompatActivity() {

    var utils: Utils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.memo)
        // Create the layout from the custom_action_bar_layout file.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.custom_action_bar_layout)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        utils = Utils(this)
        // Reads the "text" extra that MainActivity sets when it opens this screen.
        val text = intent.getStringExtra("text")
        // Together with the scroll bar and the movement method, this lets long text scroll
        // vertically inside the memo.
        memo.setScroller(Scroller(this))
        memo.setVerticalScrollBarEnabled(true)
        memo.setMovementMethod(ScrollingMovementMethod())
        memo.setText(text)

        btnCapture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                utils?.saveToFile(memo.text.toString())
            }
        })

        btnClipboard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                utils?.toClipboard(memo.text.toString())
            }
        })

        btnSpeak.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                utils?.speakOut(memo.text.toString())
            }
        })

        btnShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                utils?.ShareTo(memo.text.toString())
            }
        })

    }

    override fun onDestroy() {
        // The speech engine belongs to this activity's own Utils, separate from MainActivity's, so
        // it is released here.
        utils?.tts?.shutdown()
        super.onDestroy()
    }
}
