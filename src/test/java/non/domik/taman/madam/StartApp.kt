/*
 * Walks the decor view for every text and draws the whole view into a bitmap of its size. Native
 * graphics mode is what makes that drawing produce real pixels.
 */
package non.domik.taman.madam

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test: surefire runs it only by name, `mvn test -Dtest=StartApp`): vodichka
 * launched under Robolectric, the host, with the billing stand-in answering unpaid. It prints the
 * texts that the first screen shows and saves that screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AppHost.prepare()
        val screen = AppHost.start().window.decorView
        // 100 ms of looper time lets the posted work of the first screen finish.
        AppHost.idle(100)
        texts(screen).forEach { println("screen text: $it") }

        // The bitmap takes the size that setup() already laid out; a zero size would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${file.absolutePath}")
    }

    /**
     * Walks the tree depth first, in child order. Buttons count as TextView, and views that are
     * neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
