/*
 * Gives both activities helpers that act on a given Activity: speaking text aloud, saving it to a
 * timestamped file in the Download folder, copying it to the clipboard, opening a share chooser
 * and showing toasts. Building a Utils starts a TextToSpeech engine, and onInit sets US English
 * once the engine reports success. The owning activity must call tts.shutdown when it is
 * destroyed. The save, clipboard and share helpers ignore empty text.
 */
package htmt.imgtextspeech

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Utils(activity: Activity) : TextToSpeech.OnInitListener {
    var context: Activity = activity
    var tts: TextToSpeech? = null
    /**
     * Set to a fresh random id on each speak call and passed both in the params bundle and as the
     * utterance id argument.
     */
    var mostRecentUtteranceID: String? = null

    init {
        tts = TextToSpeech(activity, this)
    }

    /**
     * Works as a toggle: if speech is already playing, a call only stops it and does not start the
     * new text.
     */
    fun speakOut(text: String) {
        if (tts != null) {
            if (tts!!.isSpeaking()) {
                tts?.stop()
                return
            }
        }

        // nextInt may be negative, so an id can read like "-42".
        mostRecentUtteranceID = SecureRandom().nextInt().toString()
        val bundle = Bundle()
        bundle.putString(
            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
            mostRecentUtteranceID!!
        )
        // QUEUE_FLUSH drops anything still queued, so only this text is spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, mostRecentUtteranceID)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.setLanguage(Locale.US)
        }
    }

    /**
     * On API 23 and later, a missing permission fires a request with code 1 and returns false, so
     * that first save press writes nothing and the user must press again after granting.
     */
    fun haveStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                return true
            } else {
                val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ActivityCompat.requestPermissions(context, perms, 1)
                return false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true
        }
    }

    fun saveToFile(text: String) {
        if (text.length > 0 && haveStoragePermission()) {
            // The stamp has 14 digits, from year to second, so two saves within the same second
            // get the same name and the second one overwrites the first.
            val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
            val filename = "/storage/emulated/0/Download/img2txt-$timeStamp.txt"

            val file = File(filename)
            try {
                // use closes the writer even when the write throws.
                file.bufferedWriter().use {
                    it.write(text)
                    showInfo("Saved to: $filename")
                }
            } catch (e: IOException) {
                showInfo("Error: ${e.message}")
            }
        }
    }

    fun toClipboard(text: String) {
        if (text.length > 0) {
            val clipboard: ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text label", text)
            clipboard.setPrimaryClip(clip)
            showInfo("Copied to Clip Tray")
        }
    }

    fun ShareTo(text: String) {
        if (text.length > 0) {
            val sharingIntent = Intent()
            sharingIntent.setAction(Intent.ACTION_SEND)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
            sharingIntent.setType("text/plain")
            // createChooser shows the app picker with the "Send to:" title on each share.
            context.startActivity(Intent.createChooser(sharingIntent, "Send to:"))
        }
    }

    fun showInfo(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
