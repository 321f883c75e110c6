package com.galravia.memflow

import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The 卡片库 tab as MainActivity shows it: search, a card's actions, folder management, the trash. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    private val store get() = MemoryStore(RuntimeEnvironment.getApplication())

    private fun card(title: String, answer: String, folder: String) =
        MemoryCard(title = title, cueQuestion = "$title 是什么？", answer = answer, folder = folder)

    // The store's live cards leave trashed ones out; the trash holds those.
    private fun live(): List<MemoryCard> = runBlocking { store.observeCards().first() }

    private fun trash(): List<MemoryCard> = runBlocking { store.observeTrashCards().first() }

    private fun liveCard(title: String) = live().firstOrNull { it.title == title }

    private val h = AppHarness()

    // A snackbar still up when a test ends leaves a callback of Compose's per-JVM main dispatcher
    // in the dropped looper queue, and the next test's UI never recomposes: let it run out first.
    // finish() then lets a store write still waiting on the main looper land, so its lock is not held into the next test.
    @After
    fun drainMainLooper() {
        h.idle(10_000)
        h.finish()
    }

    /** Seeds [cards] (ids 1, 2, … in order) before the start, then opens the library tab. */
    private fun openLibrary(vararg cards: MemoryCard) {
        runBlocking {
            store.saveLibraryGuideSeen(true)
            cards.forEach { store.upsertCard(it) }
        }
        h.start()
        h.settle()
        if (h.hasText("退出引导")) h.click("退出引导")
        h.click("卡片库", exact = true)
        h.waitUntil("library shown") { h.hasText("新建文件夹") }
    }

    private fun AppHarness.openFolder(name: String) {
        click(name, exact = true)
        waitUntil("folder $name open") { hasText("← 全部文件夹") }
    }

    private fun AppHarness.openCard(title: String) {
        click(title, exact = true)
        waitUntil("card $title open") { hasText("文件夹：") }
    }

    @Test
    fun searchRanksHitsAndOpenedCardIsEditedMovedAndReviewedInFeed() {
        openLibrary(
            card("Zorvex 夹具", "夹紧工件用", "机械测试"),
            card("减速机构", "输入轴经 Zorvex 蜗杆降速，**输出扭矩增大**", "机械测试"),
            card("淬火冷却", "加热后在水或油中快速冷却", "热处理"),
        )
        h.type("搜索标题", "zorvex")
        h.waitUntil("hits") { h.hasText("找到 2 张卡片") }
        val texts = h.texts()
        // A title match outranks a match only in the answer; the other card is no hit.
        assertTrue(texts.indexOf("Zorvex 夹具") in 0 until texts.indexOf("减速机构"))
        assertFalse(h.hasText("淬火冷却"))
        assertTrue(h.hasText("输入轴经 Zorvex 蜗杆降速"))

        h.click("减速机构", exact = true)
        h.waitUntil("detail") { h.hasText("文件夹：机械测试") }
        // The answer goes through the Markdown renderer: bold shows without its markers.
        assertTrue(h.hasText("输出扭矩增大") && !h.hasText("**"))

        h.click("编辑", exact = true)
        h.type("标题", "蜗杆减速机构")
        h.click("保存", exact = true)
        h.waitUntil("edit saved") { liveCard("蜗杆减速机构") != null }
        h.waitUntil("detail shows edit") { h.hasText("蜗杆减速机构") }
        assertEquals("输入轴经 Zorvex 蜗杆降速，**输出扭矩增大**", liveCard("蜗杆减速机构")!!.answer)

        h.click("移动", exact = true)
        h.click("→ 热处理", exact = true)
        h.waitUntil("moved") { liveCard("蜗杆减速机构")?.folder == "热处理" }
        h.waitUntil("detail shows folder") { h.hasText("文件夹：热处理") }

        h.click("刷这个文件夹", exact = true)
        h.waitUntil("feed session") { runBlocking { store.observeFeedSession().first() }.selectedFolder == "热处理" }
        h.waitUntil("folder notice") { h.hasText("开始刷 热处理") }
        assertFalse(h.hasText("文件夹：热处理"))
    }

    @Test
    fun folderIsCreatedRenamedAndDeletedBothWaysButUnfiledStays() {
        openLibrary(
            card("车床主轴", "带动工件旋转", "机械测试"),
            card("退火", "缓慢冷却以消除应力", "热处理"),
            card("无夹卡", "没有文件夹", "未分类"),
        )
        h.click("新建文件夹", exact = true)
        h.type("文件夹名称", "临时夹")
        h.click("确定", exact = true)
        h.waitUntil("created") { h.hasText("临时夹") }

        h.openFolder("临时夹")
        h.click("重命名", exact = true)
        h.type("文件夹名称", "改名夹")
        h.click("确定", exact = true)
        h.waitUntil("renamed") { runBlocking { store.observeFolders().first() }.let { "改名夹" in it && "临时夹" !in it } }
        h.waitUntil("renamed view") { h.hasText("← 全部文件夹") && h.hasText("改名夹") }
        h.click("← 全部文件夹")

        h.openFolder("机械测试")
        h.click("删除文件夹", exact = true)
        h.click("卡片移到 改名夹", exact = true)
        h.waitUntil("moved out") { liveCard("车床主轴")?.folder == "改名夹" }

        h.openFolder("热处理")
        h.click("删除文件夹", exact = true)
        h.click("卡片移入回收站", exact = true)
        h.waitUntil("trashed with folder") { trash().any { it.title == "退火" } }
        h.waitUntil("folders") { runBlocking { store.observeFolders().first() }.none { it == "热处理" || it == "机械测试" } }

        h.openFolder("未分类")
        assertTrue(h.hasText("无夹卡"))
        assertFalse(h.hasText("删除文件夹"))
    }

    @Test
    fun trashListsNewestFirstRestoresOneAndDeletesAnotherForGood() {
        openLibrary(
            card("旧卡", "先删", "回收测试"),
            card("新卡", "后删", "回收测试"),
        )
        for (title in listOf("旧卡", "新卡")) {
            h.openFolder("回收测试")
            h.openCard(title)
            h.click("删除", exact = true)
            h.waitUntil("$title trashed") { trash().any { it.title == title } }
            h.click("← 全部文件夹")
        }
        h.click("回收站（2）", exact = true)
        h.waitUntil("trash") { h.hasText("彻底删除") }
        val texts = h.texts()
        assertTrue(texts.indexOf("新卡") in 0 until texts.indexOf("旧卡"))

        h.click("恢复", exact = true)
        h.waitUntil("restored") { liveCard("新卡") != null }
        h.waitUntil("restored leaves the trash") { !h.hasText("新卡") }
        h.click("彻底删除", exact = true)
        h.waitUntil("deleted for good") { trash().isEmpty() }
        h.waitUntil("trash empty") { h.hasText("回收站是空的") }
        assertEquals("回收测试", liveCard("新卡")!!.folder)
        assertTrue(live().none { it.title == "旧卡" })
    }
}
