/*
 * Runs the app against DriveStubServer, whose address reaches the app through the
 * memflow.drive.baseUrl system property; it is set before start and cleared in tearDown so it does
 * not carry into other tests. startApp records the server, saves the guide-seen and sync-enabled
 * flags, then starts and settles the app. The stub's bundle field holds the Drive-side JSON: a
 * test writes it to seed the remote data, and driveTitles reads it back to see what the app
 * pushed. One test covers import on connect followed by a push; the other covers a failing call at
 * startup versus on 立即同步.
 */
package com.galravia.memflow

import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.stubs.DriveStubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class DriveSyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Nullable so tearDown closes whichever server the test started, or nothing if startApp never
     * ran.
     */
    private var drive: DriveStubServer? = null
    private val h = AppHarness()

    @After
    fun tearDown() {
        h.finish()
        drive?.close()
        System.clearProperty("memflow.drive.baseUrl")
    }

    private fun startApp(server: DriveStubServer, syncOn: Boolean): AppHarness {
        drive = server
        System.setProperty("memflow.drive.baseUrl", server.baseUrl)
        runBlocking {
            MemoryStore(app).saveLibraryGuideSeen(true)
            MemoryStore(app).saveDriveSyncEnabled(syncOn)
        }
        return h.start().also { it.settle() }
    }

    private fun driveTitles(): List<String> {
        // With no bundle on the stub, nothing has been pushed, and the list is empty.
        val cards = JSONObject(drive!!.bundle ?: return emptyList()).getJSONArray("cards")
        return (0 until cards.length()).map { cards.getJSONObject(it).getString("title") }
    }

    @Test
    fun newerDriveBundleIsImportedOnConnect_thenALocalChangeIsPushedWithItsImage() {
        val h = startApp(DriveStubServer(), syncOn = false)
        // The image is only on Drive: the import must bring it to this device.
        drive!!.putFile("assets/cloud.png", byteArrayOf(1, 2, 3))
        val image = File(app.filesDir, "assets/cloud.png")
        assertFalse(image.exists())
        // Written by "another device" after this one's last local change.
        fun card(id: Long, title: String, image: String = "") = JSONObject().put("id", id).put("title", title)
            .put("cueQuestion", "$title？").put("answer", "答").put("folder", "云端").put("imageUri", image)
        // Two seconds ahead of now, so the remote bundle is newer than anything this device wrote
        // before the connect.
        val remoteAt = Instant.now().plusSeconds(2)
        drive!!.bundle = JSONObject().put("version", 1).put("updated_at", remoteAt.toString())
            .put("cards", JSONArray().put(card(901, "云端甲", "assets/cloud.png")).put(card(902, "云端乙")))
            .put("folders", JSONArray().put("云端")).toString()

        h.openTab("设置")
        h.click("连接 Google Drive")
        h.waitUntil("imported") { runBlocking { MemoryStore(app).observeCards().first() }.map { it.title }.toSet() == setOf("云端甲", "云端乙") }
        h.waitUntil("image downloaded") { image.exists() && image.readBytes().contentEquals(byteArrayOf(1, 2, 3)) }
        while (Instant.now() <= remoteAt) Thread.sleep(100) // the change below is then newer than the Drive bundle

        h.openTab("卡片库")
        h.waitUntil("library") { h.hasText("云端") }
        h.click("云端", exact = true)
        h.click("云端乙", exact = true)
        h.waitUntil("card open") { h.hasText("文件夹：") }
        h.click("删除", exact = true)
        // Deleting 云端乙 makes the app push a new bundle, so the pushed card list shrinks to the one
        // remaining title.
        h.waitUntil("change pushed") { driveTitles() == listOf("云端甲") }
        // The remaining card still points at assets/cloud.png, and after the push that file is
        // still in the stub's file list.
        assertTrue(drive!!.fileNames().contains("assets/cloud.png"))
    }

    @Test
    fun failedDriveCallIsSilentForTheStartupSync_butShownForSyncNow() {
        // The stub expects a different token, so every Drive call fails; the check further down
        // expects HTTP 401.
        val h = startApp(DriveStubServer(token = "another-account"), syncOn = true)
        h.waitUntil("startup sync tried") { drive!!.requestCount.get() > 0 }
        // Settling after the first request gives a failure message time to show, so the next
        // assertion means the startup failure stays silent.
        h.settle(5)
        assertFalse(h.hasText("Google Drive 请求失败"))

        h.openTab("设置")
        h.click("立即同步")
        h.waitUntil("failure shown") { h.hasText("Google Drive 请求失败（HTTP 401）") }
        // A failed manual sync leaves the last-sync line at its never-synced text.
        assertTrue(h.hasText("上次同步：尚未同步"))
    }
}
