package com.bravitix.client

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.bravitix.stubs.StandInMud
import com.bravitix.stubs.StandInUpdateServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CharacterSelectActivityTest {

    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var mud: StandInMud? = null

    @After
    fun tearDown() {
        SessionManager.clear()
        mud?.stop()
    }

    private fun launch(): ActivityController<CharacterSelectActivity> =
        Robolectric.buildActivity(CharacterSelectActivity::class.java).setup().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done], for at most [ms]. */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun startMud() = StandInMud(0).also { it.start(); mud = it }

    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Fills the latest dialog's fields (null keeps a field) and presses its positive button. */
    private fun submit(vararg values: String?): AlertDialog {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        edits(d.window!!.decorView).zip(values).forEach { (e, v) -> if (v != null) e.setText(v) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return d
    }

    /** The list, laid out so that its rows exist. */
    private fun list(a: CharacterSelectActivity) = a.findViewById<RecyclerView>(R.id.rv_characters).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    private fun row(a: CharacterSelectActivity, pos: Int, id: Int) {
        list(a).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<Button>(id).performClick()
        idle()
    }

    private fun rowNames(a: CharacterSelectActivity) =
        list(a).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_char_name).text.toString() } }

    @Test
    fun listShowsSavedCharactersOnReturnAndHintWhileEmpty() {
        val controller = launch()
        val a = controller.get()
        assertEquals(a.getString(R.string.app_version), a.findViewById<TextView>(R.id.tv_version).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_play_now_hint).visibility)
        CharacterStore.save(ctx, listOf(Character("Goku", "pw", "127.0.0.1", 4000, "Earth")))
        controller.pause().resume()
        assertEquals(listOf("Goku (Earth)"), rowNames(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_play_now_hint).visibility)
    }

    @Test
    fun addRefusesEmptyNameAndBadPortThenAddsEditsAndDeletes() {
        val a = launch().get()
        a.findViewById<Button>(R.id.btn_add).performClick()
        assertTrue(submit("", "pw", "127.0.0.1", "4000", "").isShowing)
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast())
        val d = submit("Goku", null, null, "port", null)
        assertTrue(d.isShowing)
        assertEquals("Port must be a number", ShadowToast.getTextOfLatestToast())
        assertFalse(submit(null, null, null, "4000", null).isShowing)
        assertEquals(listOf(Character("Goku", "pw", "127.0.0.1", 4000, "")), CharacterStore.load(ctx))

        row(a, 0, R.id.btn_edit)
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Goku", "pw", "127.0.0.1", "4000", ""), edits(form.window!!.decorView).map { it.text.toString() })
        submit(null, null, null, "4001", "Earth")
        assertEquals(listOf(Character("Goku", "pw", "127.0.0.1", 4001, "Earth")), CharacterStore.load(ctx))
        assertEquals(listOf("Goku (Earth)"), rowNames(a))

        val pad = JoystickConfig(enabled = true)
        JoystickStore.savePair(ctx, "Goku", "127.0.0.1", 4001, JoystickPair(pad, pad))
        row(a, 0, R.id.btn_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(CharacterStore.load(ctx).isEmpty())
        assertFalse(JoystickStore.loadPair(ctx, "Goku", "127.0.0.1", 4001).left.enabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_play_now_hint).visibility)
    }

    @Test
    fun playOpensSessionThatLogsIntoTheMudAndTheGameScreen() {
        val m = startMud()
        CharacterStore.save(ctx, listOf(Character("Goku", "secret", "127.0.0.1", m.port)))
        val a = launch().get()
        row(a, 0, R.id.btn_play)
        assertEquals(GameActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("Goku", SessionManager.getActiveSession()!!.charName)
        assertTrue(waitFor { m.received.containsAll(listOf("Goku", "secret")) })
        assertEquals(listOf("Goku"), SessionPersistenceStore.load(ctx).first.map { it.name })
    }

    @Test
    fun quickConnectOpensAnonymousSessionsUntilTheLimit() {
        val m = startMud()
        val a = launch().get()
        a.findViewById<Button>(R.id.btn_quick_connect).performClick()
        assertFalse(submit("127.0.0.1", m.port.toString()).isShowing)
        val s = SessionManager.getActiveSession()!!
        assertTrue(s.charName.startsWith("Anonymous_") && s.charPassword.isEmpty() && s.port == m.port)
        assertEquals(GameActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        shadowOf(a).clearNextStartedActivities()
        repeat(SessionManager.MAX_SESSIONS - 1) { SessionManager.createAndActivate("", "", "127.0.0.1", m.port) }
        a.findViewById<Button>(R.id.btn_quick_connect).performClick()
        submit("127.0.0.1", m.port.toString())
        assertEquals(SessionManager.MAX_SESSIONS, SessionManager.getSessions().size)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("${SessionManager.MAX_SESSIONS}"))
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun offeredUpdateIsDownloadedAndRefusedByTheSignerCheck() {
        val apk = File.createTempFile("client", ".apk").apply { writeText("not a signed package") }
        val server = StandInUpdateServer(Int.MAX_VALUE, apk).apply { start() }
        try {
            val a = launch().get()
            shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
            val update = a.findViewById<Button>(R.id.btn_update_available)
            assertTrue(waitFor { update.visibility == View.VISIBLE })
            update.performClick()
            val prompt = ShadowAlertDialog.getLatestAlertDialog()
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val cached = File(a.cacheDir, "update_pending.apk")
            assertTrue(waitFor {
                ShadowAlertDialog.getLatestAlertDialog().let { it !== prompt && it !is ProgressDialog && it.isShowing }
            })
            assertTrue(cached.exists())
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("Update file could not be verified", ShadowToast.getTextOfLatestToast())
            assertFalse(cached.exists())
            // The "update ready" notification's tap reaches the same install through the receiver.
            apk.copyTo(cached)
            a.sendBroadcast(Intent("com.bravitix.client.ACTION_INSTALL_UPDATE").setPackage(a.packageName))
            idle()
            assertFalse(cached.exists())
        } finally {
            server.stop()
            apk.delete()
        }
    }

    @Test
    fun aDownloadUnderWayIsNoReadyUpdate() {
        // Offers an update, then sends half of the file and holds the rest back until released.
        val release = CountDownLatch(1)
        val server = ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (true) {
                val sock = try { server.accept() } catch (_: java.io.IOException) { break }
                thread(isDaemon = true) {
                    sock.use {
                        val json = it.getInputStream().bufferedReader().readLine().contains(".json")
                        val body = if (json) "{\"buildNumber\": 99}".toByteArray() else ByteArray(1000)
                        val length = if (json) body.size else 2000
                        it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: $length\r\nConnection: close\r\n\r\n".toByteArray() + body)
                        it.getOutputStream().flush()
                        if (!json) release.await()
                    }
                }
            }
        }
        try {
            val a = launch().get()
            val update = a.findViewById<Button>(R.id.btn_update_available)
            assertTrue(waitFor { update.visibility == View.VISIBLE })
            update.performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            val progress = ShadowAlertDialog.getLatestAlertDialog() as ProgressDialog
            assertTrue(waitFor { progress.progress == 50 })
            assertFalse(File(a.cacheDir, "update_pending.apk").exists())
        } finally {
            release.countDown()
            server.close()
            waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true }
        }
    }

    @Test
    fun theCachedUpdateStaysForTheInstallerAndGoesOnceInstalled() {
        val pm = shadowOf(ctx.packageManager)
        val cached = File(ctx.cacheDir, "update_pending.apk").apply { writeText("update") }
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = signer
        pm.setPackageArchiveInfo(cached.path, PackageInfo().apply {
            packageName = ctx.packageName; longVersionCode = 2; signingInfo = signer
        })
        pm.setCanRequestPackageInstalls(true)
        val a = launch().get()
        val update = a.findViewById<Button>(R.id.btn_update_available)
        assertTrue(waitFor { update.visibility == View.VISIBLE })
        update.performClick()
        shadowOf(a).clearNextStartedActivities()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        // The user takes a while to confirm in the installer, which still reads the file.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        assertTrue(cached.exists())
        // Once build 2 is installed, a launch drops the cached file instead of offering it again.
        pm.getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 2
        val b = launch().get()
        assertFalse(cached.exists())
        assertEquals(View.GONE, b.findViewById<Button>(R.id.btn_update_available).visibility)
    }

    @Test
    fun savedSessionsAreReopenedByANewLaunch() {
        val m = startMud()
        CharacterStore.save(ctx, listOf(Character("Goku", "pw", "127.0.0.1", m.port), Character("Vegeta", "pw", "127.0.0.1", m.port)))
        val a = launch().get()
        row(a, 0, R.id.btn_play)
        row(a, 1, R.id.btn_play)
        row(a, 0, R.id.btn_play)
        SessionManager.clear()
        launch()
        assertEquals(listOf("Goku", "Vegeta"), SessionManager.getSessions().map { it.charName })
        assertEquals(0, SessionManager.getActiveIndex())
    }
}
