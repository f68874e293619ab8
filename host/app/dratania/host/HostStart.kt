// The start: launches app.dratania.MainActivity under Robolectric as the host and does the
// host's part only. It installs the AndroidKeyStore stand-in, starts the Root registrar stand-in
// in-process (or uses a running one) and prints a fresh invite, launches the activity, idles the
// main looper for some seconds (system property dratania.host.seconds, default 8), saves a
// screenshot (dratania.host.png, default target/host-start.png) and prints the visible texts.
// Not a test of the normal run (the name ends in neither Test nor Tests); run it through main().
package app.dratania.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.dratania.MainActivity
import app.dratania.stubs.RootRegistrar
import app.dratania.stubs.StandInKeyStoreProvider
import app.dratania.stubs.StandInOnionNetwork
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HostStart {
    @Test
    fun start() {
        StandInKeyStoreProvider.install()
        val registrar = RootRegistrar.start()
        println("Root registrar stand-in: ${RootRegistrar.REGISTRAR_URL} " +
            (if (registrar != null) "(started in-process)" else "(already running)") +
            ", onion dir ${StandInOnionNetwork.sharedDir()}")
        println("Fresh invite: ${RootRegistrar.mintInvite()}")

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val seconds = System.getProperty("dratania.host.seconds")?.toLongOrNull() ?: 8L
        idle(Duration.ofSeconds(seconds))

        val root = activity.window.decorView
        val png = File(System.getProperty("dratania.host.png") ?: "target/host-start.png")
        png.absoluteFile.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")

        println("Visible texts:")
        visibleTexts(root).forEach { println("  $it") }
        controller.pause().stop()
    }

    /** Lets real background threads run while the paused main looper advances in 100 ms steps. */
    private fun idle(total: Duration) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = total.toMillis()
        while (left > 0) {
            Thread.sleep(100)
            looper.idleFor(Duration.ofMillis(100))
            left -= 100
        }
        looper.idle()
    }

    private fun visibleTexts(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walkSemantics(node: SemanticsNode) {
            val config = node.config
            config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] $it" }
            config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[desc] $it" }
            node.children.forEach { walkSemantics(it) }
        }
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is ViewRootForTest) walkSemantics(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    companion object {
        /** mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=app.dratania.host.HostStart */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            println(if (result.wasSuccessful()) "Host start finished." else "Host start failed.")
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
