package com.bravitix.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.bravitix.stubs.StandInMud
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper until [cond] holds or [timeoutMs] passes; network threads post into it, and
 * its clock moves on with the real one so delayed tasks come due.
 */
fun idleUntil(timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return true
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return cond()
}

/** Opens a session on [mud] as the character list does, then the game screen, once logged in. */
fun startGame(mud: StandInMud, name: String = "Hero", password: String = "secret"): ActivityController<GameActivity> {
    val session = SessionManager.createAndActivate(name, password, "127.0.0.1", mud.port)!!
    val controller = Robolectric.buildActivity(GameActivity::class.java).setup()
    check(idleUntil { !session.connection.isDisconnected && mud.received.contains(password) }) { "no login" }
    return controller
}

/** The text the session's terminal holds, screen and transcript. */
fun GameSession.terminalText(): String = synchronized(emulatorLock) { emulator.screen.transcriptText }

/** Opens the tools dialog if needed, clicks the tab [id] and returns the tab's content. */
fun GameActivity.openToolsTab(id: Int): FrameLayout {
    if (toolsDialog?.isShowing != true) findViewById<View>(R.id.btn_tools).performClick()
    val dialog = toolsDialog!!
    dialog.findViewById<Button>(id).performClick()
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    return dialog.findViewById(R.id.tools_content)
}

/** This view and every view below it. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/** Lays a list out so that its rows exist. */
fun RecyclerView.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
    layout(0, 0, measuredWidth, measuredHeight)
}
