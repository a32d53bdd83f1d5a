package com.bravitix.client

import android.os.Looper
import com.bravitix.stubs.StandInMud
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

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
