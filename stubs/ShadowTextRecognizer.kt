// Stand-in for Play Services' OCR engine, which on a phone lives in the Play Services app and can't be
// had here: Robolectric shadows that make the real TextRecognizer operational and read each frame's
// grey plane with Debian's tesseract, each blank-line-separated block of its output a TextBlock.
package htmt.imgtextspeech.stubs

import android.util.SparseArray
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.File

@Implements(TextRecognizer::class)
class ShadowTextRecognizer {
    @Implementation
    fun isOperational() = true

    @Implementation
    fun detect(frame: Frame): SparseArray<TextBlock> {
        val width = frame.metadata.width
        val height = frame.metadata.height
        val grey = ByteArray(width * height)
        frame.grayscaleImageData.duplicate().rewind().get(grey)
        val image = File.createTempFile("frame", ".pgm")
        image.writeBytes("P5 $width $height 255\n".toByteArray() + grey)
        val tesseract = ProcessBuilder("tesseract", image.path, "stdout")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
            .start()
        val text = tesseract.inputStream.bufferedReader().readText()
        tesseract.waitFor()
        image.delete()
        val blocks = SparseArray<TextBlock>()
        for (value in text.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }) {
            val block = Shadow.newInstanceOf(TextBlock::class.java)
            Shadow.extract<ShadowTextBlock>(block).text = value
            blocks.append(blocks.size(), block)
        }
        return blocks
    }
}

/** Holds the value of a TextBlock made by ShadowTextRecognizer. */
@Implements(TextBlock::class)
class ShadowTextBlock {
    var text = ""

    @Implementation
    fun getValue() = text
}
