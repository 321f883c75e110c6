package com.galravia.memflow

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import com.galravia.memflow.data.memFlowDataStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Drives MainActivity under Robolectric through its semantics tree: reads texts, clicks, types,
 * and dispatches real touch gestures to the compose view. Constructing it empties the app's store, so
 * create it first, then save any settings a test needs, then start().
 */
class AppHarness {
    init {
        // DataStore instances outlive a Robolectric test in the same JVM: every harness starts from an empty store.
        runBlocking { RuntimeEnvironment.getApplication().memFlowDataStore.edit { it.clear() } }
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun start(): AppHarness {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    /** Destroys the activity (as a restart would) and starts a new one over the same stored data. */
    fun restart(): AppHarness {
        controller.pause().stop().destroy()
        idle()
        return start()
    }

    /**
     * Ends the activity and lets late background work land first: a main-thread dispatch still queued when
     * Robolectric resets the looper leaves Compose's shared AndroidUiDispatcher stuck for the next test.
     */
    fun finish() {
        if (!::controller.isInitialized) return
        runCatching { controller.pause().stop().destroy() }
        settle(10)
    }

    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (millis > 0) looper.idleFor(Duration.ofMillis(millis))
        looper.idle()
    }

    /** Lets background coroutines (DataStore, network) finish, idling the main looper meanwhile. */
    fun settle(rounds: Int = 20, millis: Long = 50) {
        repeat(rounds) {
            Thread.sleep(millis)
            idle(millis)
        }
    }

    /** Idles until [condition] holds, or fails after about [timeoutMs] of real time. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(50)
            if (condition()) return
            Thread.sleep(30)
        }
        throw AssertionError("timed out waiting for: $what; texts: ${texts()}")
    }

    private fun composeRoot(): ViewRootForTest {
        fun find(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        // A showing dialog (AlertDialog, CardEditorDialog) is its own window and covers the activity.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return dialog?.window?.decorView?.let(::find) ?: find(activity.window.decorView) ?: error("no compose root")
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        walk(composeRoot().semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    fun textOf(node: SemanticsNode): String {
        val parts = mutableListOf<String>()
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { parts += it.text }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { parts += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { parts += it }
        return parts.joinToString(" ")
    }

    /** Every text, editable text and content description now on screen. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotEmpty() }

    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    fun node(text: String, exact: Boolean = false): SemanticsNode =
        nodes().firstOrNull { n -> textOf(n).let { if (exact) it == text else it.contains(text) } }
            ?: throw AssertionError("no node with text '$text'; texts: ${texts()}")

    fun below(node: SemanticsNode): List<String> = listOf(textOf(node)) + node.children.flatMap(::below)

    /** The bottom navigation's tabs. */
    fun tabs(): List<SemanticsNode> = nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }

    /** Clicks the bottom bar tab [title] (the feed shows a 设置 button of its own). */
    fun openTab(title: String) {
        tabs().single { title in below(it) }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the nearest clickable node at or above the node showing [text]. */
    fun click(text: String, exact: Boolean = false) {
        var n: SemanticsNode? = node(text, exact)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("'$text' is not clickable")
        action.invoke()
        idle()
    }

    /** Types into the text field whose current text or label contains [label]. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = node(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.SetText)?.action
            ?: throw AssertionError("'$label' is not a text field")
        action.invoke(AnnotatedString(value))
        idle()
    }

    /** Types into the [index]-th text field on screen. */
    fun typeInField(index: Int, value: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun touch(node: SemanticsNode, action: Int, downTime: Long) {
        // Robolectric draws nothing, so content composed after the first pass is only laid out here.
        val view = composeRoot().also { it.measureAndLayoutForTest() } as View
        val loc = IntArray(2).also(view::getLocationOnScreen)
        val c = node.boundsInWindow.center
        val ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, c.x - loc[0], c.y - loc[1], 0)
        view.dispatchTouchEvent(ev)
        ev.recycle()
    }

    fun doubleTap(node: SemanticsNode) {
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            touch(node, MotionEvent.ACTION_DOWN, down)
            idle(30)
            touch(node, MotionEvent.ACTION_UP, down)
            idle(60)
        }
        idle(400)
    }

    fun longPress(node: SemanticsNode) {
        val down = SystemClock.uptimeMillis()
        touch(node, MotionEvent.ACTION_DOWN, down)
        // Compose times a long press with a coroutine delay (real time), views with the looper: pass both.
        settle(rounds = 16, millis = 50)
        touch(node, MotionEvent.ACTION_UP, down)
        idle(100)
    }
}
