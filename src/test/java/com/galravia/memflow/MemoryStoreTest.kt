/*
 * Exercises MemoryStore directly on the app's DataStore, which clear wipes before each test so
 * that ids and folders start fresh. The tests cover folder rename and merge plus three ways to
 * delete a folder, trash order and the ten-day purge, review clamping and mastery order, Drive
 * bundle export and import, feed session normalisation, and startup maintenance. Most tests call
 * the suspend methods in order inside runBlocking and read the results from the first emission of
 * the observe flows. The maintenance test cannot simply block, because its store edits finish on
 * the main looper, so idleMainUntil pumps that looper.
 */
package com.galravia.memflow

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import com.galravia.memflow.ai.OpenAiCompatibleAiAssistant
import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.data.ReviewAction
import com.galravia.memflow.data.memFlowDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The store's rules the jobs rest on, through MemoryStore on Robolectric's application context. */
@RunWith(RobolectricTestRunner::class)
class MemoryStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One store shared by all the tests in this class; clear resets its data, not the object.
     */
    private val store = MemoryStore(app)
    private val day = TimeUnit.DAYS.toMillis(1)

    @Before
    fun clear() {
        // Empty preferences mean ids count from 1 again, which the starter-pack test relies on.
        runBlocking { app.memFlowDataStore.edit { it.clear() } }
    }

    private fun card(title: String, folder: String, mastery: Float = 0f, deletedAt: Long? = null) =
        MemoryCard(title = title, cueQuestion = "$title?", answer = "答：$title", folder = folder, mastery = mastery, deletedAt = deletedAt)

    private fun cards() = runBlocking { store.observeCards().first() }
    private fun trash() = runBlocking { store.observeTrashCards().first() }
    private fun folders() = runBlocking { store.observeFolders().first().toSet() }

    /**
     * Idles the main looper in rounds with 20 ms sleeps for up to 20 seconds, then asserts, so a
     * condition that never holds fails the test.
     */
    private fun idleMainUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Looks in both the live cards and the trash, since some cards end up trashed; single fails on
     * a missing or duplicated title.
     */
    private fun folderOf(title: String) = (cards() + trash()).single { it.title == title }.folder

    @Test
    fun foldersRenameMergeAndDeleteToUncategorizedOtherFolderOrTrash() = runBlocking {
        store.upsertCard(card("外圆", "车工"))
        store.upsertCard(card("锉削", "钳工"))
        store.upsertCard(card("淬火", "热处理"))
        store.upsertCard(card("卡尺", "量具"))
        store.createFolder("空夹")

        // Renaming onto an existing folder merges the two.
        store.renameFolder(" 车工 ", "钳工")
        assertEquals("钳工", folderOf("外圆"))
        assertEquals(setOf("量具", "热处理", "空夹", "钳工"), folders())

        // Plain delete: the cards go to 未分类, which itself cannot be deleted.
        store.deleteFolder("钳工")
        // Deleting 未分类 is a no-op; it only enters the folder list once cards are moved into it.
        store.deleteFolder("未分类")
        assertEquals("未分类", folderOf("外圆"))
        assertEquals("未分类", folderOf("锉削"))
        assertEquals(setOf("未分类", "量具", "热处理", "空夹"), folders())

        // Delete to another folder.
        store.deleteFolderMovingCardsToFolder("热处理", "量具")
        assertEquals("量具", folderOf("淬火"))
        assertFalse("热处理" in folders())

        // Delete to the trash: the cards leave the feed, and the folder the list.
        store.deleteFolderMovingCardsToTrash("量具")
        assertEquals(listOf("卡尺", "淬火"), trash().map { it.title }.sorted())
        assertEquals(listOf("外圆", "锉削"), cards().map { it.title }.sorted())
        assertEquals(setOf("未分类", "空夹"), folders())
    }

    @Test
    fun trashIsNewestFirstRestorableAndPurgedAfterTenDays() = runBlocking {
        val now = System.currentTimeMillis()
        // 11 days is past the ten-day limit, and 9 days is within it.
        store.upsertCard(card("旧废", "车工", deletedAt = now - 11 * day))
        store.upsertCard(card("近废", "车工", deletedAt = now - 9 * day))
        store.upsertCard(card("在用", "车工"))
        val live = cards().single()
        store.moveCardToTrash(live.id)
        assertTrue(cards().isEmpty())
        // Newest deletion first: 在用 (just now), then 9 days ago, then 11 days ago.
        assertEquals(listOf("在用", "近废", "旧废"), trash().map { it.title })

        store.purgeExpiredTrash()
        assertEquals(listOf("在用", "近废"), trash().map { it.title })

        store.restoreCard(live.id)
        assertEquals(listOf("在用"), cards().map { it.title })
        store.permanentlyDeleteCard(trash().single().id)
        assertTrue(trash().isEmpty())
    }

    @Test
    fun reviewClampsMasteryAndTheFeedComesLowestMasteryFirst() = runBlocking {
        store.upsertCard(card("高", "车工", mastery = 0.9f))
        store.upsertCard(card("低", "车工", mastery = 0.2f))
        store.upsertCard(card("中", "车工", mastery = 0.5f))
        // The feed order is ascending mastery: 0.2, 0.5, 0.9.
        assertEquals(listOf("低", "中", "高"), cards().map { it.title })

        store.reviewCard(cards().single { it.title == "高" }, ReviewAction.REMEMBER)
        store.reviewCard(cards().single { it.title == "低" }, ReviewAction.FORGET)
        val high = cards().single { it.title == "高" }
        val low = cards().single { it.title == "低" }
        // 0.9 after REMEMBER clamps at 1, and 0.2 after FORGET clamps at 0; FORGET leaves
        // lastReviewedAt null.
        assertEquals(1f, high.mastery, 0f)
        assertEquals(1, high.reviewCount)
        assertTrue(high.lastReviewedAt != null)
        assertEquals(0f, low.mastery, 0f)
        assertNull(low.lastReviewedAt)
        // The order is unchanged because 0 < 0.5 < 1.
        assertEquals(listOf("低", "中", "高"), cards().map { it.title })
    }

    @Test
    fun bundleExportImportRoundTrip() = runBlocking {
        store.upsertCard(card("铣刀", "刀具").copy(summary = "要点", tags = "铣削", isMarked = true))
        store.upsertCard(card("废卡", "刀具", deletedAt = System.currentTimeMillis()))
        val bundle = store.exportDriveBundleJson()
        val updatedAt = store.getLocalBundleUpdatedAt()
        assertEquals(updatedAt, JSONObject(bundle).getString("updated_at"))
        // Trashed cards stay out of the export, so only 铣刀 is in it.
        assertEquals(1, JSONObject(bundle).getJSONArray("cards").length())

        // Other local changes are replaced by the imported bundle.
        store.upsertCard(card("本地", "车工"))
        // Import returns the bundle's updated_at and replaces local state, so both 本地 and the
        // trashed card are gone.
        assertEquals(updatedAt, store.importDriveBundleJson(bundle))
        val imported = cards().single()
        assertEquals(listOf("铣刀", "刀具", "要点", "铣削", true), listOf(imported.title, imported.folder, imported.summary, imported.tags, imported.isMarked))
        assertTrue(trash().isEmpty())
        assertEquals(setOf("刀具"), folders())
        assertEquals(updatedAt, store.getLocalBundleUpdatedAt())
    }

    @Test
    fun feedSessionKeepsAllFoldersRuleAndRestores() = runBlocking {
        // "全部" in the list is dropped, an empty selectedFolder reads back as 全部, and a
        // currentCardId of 0 reads back as null.
        store.saveFeedSession(FeedSessionState(selectedFolder = "", selectedFolders = listOf("全部"), randomMode = true, randomSeed = 7, currentCardId = 0L))
        var session = store.observeFeedSession().first()
        assertEquals("全部", session.selectedFolder)
        assertTrue(session.selectedFolders.isEmpty())
        assertEquals(true to 7, session.randomMode to session.randomSeed)
        assertNull(session.currentCardId)

        // One chosen folder stands as the selected folder too; several keep the given one.
        store.saveFeedSession(FeedSessionState(selectedFolders = listOf(" 车工 ", "全部", "车工"), currentCardId = 3L))
        session = store.observeFeedSession().first()
        assertEquals("车工" to listOf("车工"), session.selectedFolder to session.selectedFolders)
        assertEquals(3L, session.currentCardId)
        // With two folders the selection reads 全部, and the list comes back as 车工, 钳工.
        store.saveFeedSession(FeedSessionState(selectedFolders = listOf("钳工", "车工")))
        session = store.observeFeedSession().first()
        assertEquals("全部" to listOf("车工", "钳工"), session.selectedFolder to session.selectedFolders)
    }

    @Test
    fun startupMaintenancePurgesOldTrashAndSeedsTheStarterCards() {
        runBlocking { store.upsertCard(card("过期", "车工", deletedAt = System.currentTimeMillis() - 11 * day)) }
        // The maintenance is the view model's last coroutine (after its stateIn sharers). Its store edits
        // run their transforms on the main looper, so that is idled until it ends.
        val vm = MemFlowViewModel(app, store, OpenAiCompatibleAiAssistant())
        val maintenance = vm.viewModelScope.coroutineContext.job.children.last()
        idleMainUntil { maintenance.isCompleted }
        val starter = cards()
        // The starter pack has between 4 and 6 cards, all in 金工复习题.
        assertTrue(starter.size in 4..6)
        assertTrue(starter.all { it.folder == "金工复习题" })
        // After clear, the starter ids run from 1 to the pack size without gaps.
        assertEquals((1L..starter.size).toList(), starter.map { it.id }.sorted())
        assertTrue(trash().isEmpty())
        assertTrue("金工复习题" in folders())

        // The pack merges again: a starter card deleted for good comes back, a moved one keeps its folder.
        runBlocking {
            store.permanentlyDeleteCard(1L)
            store.moveCardToFolder(2L, "车工")
            // Re-running the import brings back card 1, which was deleted for good, and leaves
            // card 2 in 车工.
            store.ensureExamReviewPackImported()
        }
        assertEquals(starter.map { it.title }.sorted(), cards().map { it.title }.sorted())
        assertEquals("车工", cards().single { it.id == 2L }.folder)
    }
}
