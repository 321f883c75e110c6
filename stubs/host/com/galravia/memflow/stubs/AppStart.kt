// Host stand-in: starts MainActivity under Robolectric (no device here) with the AI stand-in running, prints the first screen's texts and saves a PNG of it.
package com.galravia.memflow.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.galravia.memflow.MainActivity
import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.MemoryStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Run with `mvn -q test -Dtest=AppStart`; the picture goes to target/memflow-start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class AppStart {
    @Test
    fun start() {
        AiStubServer().use { ai ->
            // The app's own Base URL setting points at the AI stand-in.
            runBlocking {
                MemoryStore(RuntimeEnvironment.getApplication())
                    .saveAiSettings(AiSettings(baseUrl = ai.baseUrl, apiKey = ai.apiKey))
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.window.decorView
            fun idle() = repeat(40) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            fun composeRoot(v: View): ViewRootForTest? = when (v) {
                is ViewRootForTest -> v
                is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
                else -> null
            }
            fun nodes(): List<SemanticsNode> {
                val out = mutableListOf<SemanticsNode>()
                fun walk(node: SemanticsNode) {
                    out += node
                    node.children.forEach(::walk)
                }
                composeRoot(root)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
                return out
            }
            fun printScreen(title: String) {
                println(title)
                nodes().forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
                    node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
                }
            }
            idle()
            printScreen("MemFlow first screen:")
            fun click(text: String) {
                var node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
                node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
                idle()
            }
            // On a first start the guide opens by itself; leave it and open the feed as a person would.
            click("退出引导")
            click("刷卡")
            printScreen("The feed:")
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/memflow-start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }
}
