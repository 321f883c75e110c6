package com.galravia.memflow

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.stubs.DriveStubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ScratchDbgTest {
    @Test
    fun dbg() {
        val app = RuntimeEnvironment.getApplication()
        val drive = DriveStubServer()
        System.setProperty("memflow.drive.baseUrl", drive.baseUrl)
        val h = AppHarness()
        runBlocking { MemoryStore(app).saveLibraryGuideSeen(true) }
        h.start(); h.settle()
        h.openTab("设置"); h.settle(5)
        val n = h.node("外观", exact = true)
        val layouts = mutableListOf<TextLayoutResult>()
        println("DBG action=" + n.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts) + " layouts=" + layouts.size + " bounds=" + n.boundsInRoot)
        layouts.firstOrNull()?.let { println("DBG color=" + it.layoutInput.style.color) }
        val d = h.activity.window.decorView
        println("DBG decor=" + d.width + "x" + d.height + " root=" + (h.nodes().first().boundsInRoot))
        h.settle(5)
        val n2 = h.node("外观", exact = true)
        println("DBG after settle bounds=" + n2.boundsInRoot + " size=" + n2.size)
        d.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(d.width, d.height, android.graphics.Bitmap.Config.ARGB_8888)))
        val n4 = h.node("外观", exact = true)
        val l4 = mutableListOf<TextLayoutResult>()
        println("DBG drawn bounds=" + n4.boundsInRoot + " action=" + n4.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(l4) + " color=" + l4.firstOrNull()?.layoutInput?.style?.color)
        d.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        d.layout(0, 0, 1080, 1920); h.idle(100)
        val n3 = h.node("外观", exact = true)
        val l3 = mutableListOf<TextLayoutResult>()
        println("DBG forced bounds=" + n3.boundsInRoot + " action=" + n3.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(l3) + " color=" + l3.firstOrNull()?.layoutInput?.style?.color)
        drive.close()
    }
}
