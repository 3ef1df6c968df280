/*
 * Reads text live from the back camera and shows it in tv_result, from which buttons save, speak,
 * share or open it in MemoActivity through Utils. startCameraSource builds a TextRecognizer and,
 * only when it is operational, a CameraSource that feeds frames to it, plus a surface callback
 * that starts and stops that source with the preview surface. A non-null mHolderCallback marks
 * that the camera source exists, and onDestroy and the preview tap check it before touching
 * mCameraSource. camerarunning follows whether the source is started: it is set on surface
 * creation, on a permission grant and on taps, and cleared when the surface is destroyed. Each
 * non-empty detection is posted to the UI thread and replaces the shown text.
 */
package htmt.imgtextspeech

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import kotlinx.android.synthetic.main.activity_main.*
import kotlin.properties.Delegates

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate and owns the speech engine bound to this activity, so onDestroy shuts
     * that engine down.
     */
    var utils: Utils? = null

    /**
     * With Delegates.notNull, reading this before it is assigned throws IllegalStateException, and
     * it is assigned only when the recognizer is operational.
     */
    private var mCameraSource by Delegates.notNull<CameraSource>()
    private var textRecognizer by Delegates.notNull<TextRecognizer>()
    /**
     * Matched in onRequestPermissionsResult to tell this camera request from other permission
     * requests.
     */
    private val PERMISSION_REQUEST_CAMERA = 100
    /**
     * Stays null unless a camera source was built, which lets it double as that flag.
     */
    var mHolderCallback: SurfaceHolder.Callback? = null
    /**
     * True while mCameraSource is started, so a tap on the preview knows whether to stop or start
     * it.
     */
    var camerarunning = false

    override fun onDestroy() {
        // Releases the speech engine that Utils bound to this activity, and the camera source with
        // its recognizer, or the recognizer alone when no camera source was built.
        utils?.tts?.shutdown()
        if (mHolderCallback != null) mCameraSource.release() else textRecognizer.release()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        utils = Utils(this)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        btnCapture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Utils skips empty text and asks for storage permission first when it is missing.
                utils?.saveToFile(tv_result.text.toString())
            }
        })

        btnPreview1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent: Intent = Intent(this@MainActivity, MemoActivity::class.java)
                // MemoActivity reads this same "text" key, so the two keys must match.
                intent.putExtra("text", tv_result.text.toString())
                startActivity(intent)
            }
        })

        btnSpeak.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                utils?.speakOut(tv_result.text.toString())
            }
        })

        btnShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                utils?.ShareTo(tv_result.text.toString())
            }
        })

        surface_camera_preview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each tap flips between stopped and running, so a stopped preview keeps the last
                // recognized text. Without a camera source the tap does nothing; without the camera
                // permission it asks for it.
                if (mHolderCallback == null) return
                if (camerarunning){
                    mCameraSource.stop()
                } else if (isCameraPermissionGranted()) {
                    mCameraSource.start(surface_camera_preview.holder)
                } else {
                    requestForPermission()
                    return
                }
                camerarunning = !camerarunning
            }
        })

        // Called after the listeners are set; the camera itself starts later, when the preview
        // surface is created.
        startCameraSource()
    }

    private fun startCameraSource() {
        //create the TextRecognizer
        textRecognizer = TextRecognizer.Builder(this).build()

        if (!textRecognizer.isOperational) {

        } else {
            // The requested preview size is the screen's pixel size, e.g. 1080 by 2340, and
            // CameraSource picks a supported size near it.
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)

            mCameraSource = CameraSource.Builder(applicationContext, textRecognizer)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(dm.widthPixels, dm.heightPixels)
                .setAutoFocusEnabled(true)
                .setRequestedFps(2.0f)
                .build()

            mHolderCallback = object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    try {
                        if (isCameraPermissionGranted()) {
                            mCameraSource.start(surface_camera_preview.holder)
                            camerarunning = true
                        } else {
                            // The camera then starts in onRequestPermissionsResult once the user
                            // grants access.
                            requestForPermission()
                        }
                    } catch (e: Exception) {
                        // A failed start is shown as a toast, and camerarunning stays false.
                        utils?.showInfo("Error: ${e.message}")
                    }
                }

                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int
                ) {
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // Resetting the flag here means the next tap after the surface comes back
                    // starts the camera again.
                    mCameraSource.stop()
                    camerarunning = false
                }
            }

            surface_camera_preview.holder.addCallback(mHolderCallback)

            // Set the TextRecognizer's Processor.
            textRecognizer.setProcessor(object : Detector.Processor<TextBlock> {
                override fun release() {
                }

                override fun receiveDetections(detections: Detector.Detections<TextBlock>) {
                    val items: SparseArray<TextBlock> = detections.detectedItems
                    // An empty frame returns early, so the last recognized text stays on screen
                    // instead of being cleared.
                    if (items.size() <= 0) {
                        return
                    }
                    // Detections arrive off the UI thread, so the view update is posted to run on
                    // it.
                    tv_result.post(object : Runnable {
                        override fun run() {
                            val stringBuilder = StringBuilder()
                            // Each block becomes one line: blocks "A" and "B" give "A\nB\n".
                            for (i in 0 until items.size()) {
                                val item: TextBlock = items.valueAt(i)
                                stringBuilder.append(item.value)
                                stringBuilder.append("\n")
                            }
                            tv_result.text = stringBuilder.toString()
                        }
                    })

                }

            })
        }
    }

    fun isCameraPermissionGranted(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        return false
    }

    private fun requestForPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            PERMISSION_REQUEST_CAMERA
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        // Other request codes, such as the code 1 storage request from Utils, go to the default
        // handling.
        if (requestCode != PERMISSION_REQUEST_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // A cancelled request gives an empty grantResults, which falls to the else branch and
        // closes the screen.
        if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so start the camera source

            if (isCameraPermissionGranted()) {
                mCameraSource.start(surface_camera_preview.holder)
                camerarunning = true
            }
        } else {
            utils?.showInfo("Please enable ${Manifest.permission.CAMERA} for this app")
            finish()
        }
    }
}
