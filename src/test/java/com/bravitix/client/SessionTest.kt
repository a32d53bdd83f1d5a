/*
 * Tests SessionManager's shared registry of sessions, and GameSession with its connection against
 * a live server. Registry tests connect to a port nothing listens on, since only the bookkeeping
 * matters there: reuse by name, host and port, a limit of 16, and renumbering on close.
 * SessionManager is global, so it is cleared before and after each test. Connection tests poll
 * with idleUntil and leave their session and server in fields, so stopMud can destroy and stop
 * them even when an assertion fails.
 */
package com.bravitix.client

import com.bravitix.stubs.StandInMud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /** A local port nothing listens on: connects fail at once, which these tests allow. */
    private val closedPort = ServerSocket(0).use { it.localPort }

    /**
     * Returns null when the manager refuses a new session.
     */
    private fun open(name: String) = SessionManager.createAndActivate(name, "pw", "127.0.0.1", closedPort)

    @Before
    fun emptyManager() = SessionManager.clear()

    @After
    fun clearManager() = SessionManager.clear()

    @Test
    fun sameNameHostAndPortReusesTheOpenSessionAndActivatesIt() {
        val hero = open("Hero")
        open("Alt")
        // A different password still returns the existing Hero session and makes it active again
        // at index 0, even though Alt was opened later.
        val again = SessionManager.createAndActivate("Hero", "other", "127.0.0.1", closedPort)
        assertSame(hero, again)
        assertEquals(2, SessionManager.getSessions().size)
        assertEquals(0, SessionManager.getActiveIndex())
    }

    @Test
    fun seventeenthSessionIsRefusedButAnOpenOneIsStillReused() {
        repeat(16) { assertNotNull(open("S$it")) }
        assertNull(open("S16"))
        assertEquals(16, SessionManager.getSessions().size)
        // At the limit, asking again for an open name still returns the existing session rather
        // than null.
        assertSame(SessionManager.getSessions()[3], open("S3"))
    }

    @Test
    fun closeRenumbersSessionsAndMovesTheActiveIndex() {
        val (a, _, c, d) = listOf("A", "B", "C", "D").map { open(it)!! }
        SessionManager.switchTo(2)
        SessionManager.close(1) // before the active one: C stays active
        // After closing one session, the remaining sessions are renumbered from 0 with no gap.
        assertEquals(listOf(0, 1, 2), SessionManager.getSessions().map { it.sessionIndex })
        assertSame(c, SessionManager.getActiveSession())
        SessionManager.close(1) // the active one: the next one takes its place
        assertSame(d, SessionManager.getActiveSession())
        SessionManager.close(1) // the active last one: the one before it
        assertSame(a, SessionManager.getActiveSession())
        assertEquals(0, a.sessionIndex)
        // Closing the last session returns true and leaves no active index (−1).
        assertTrue(SessionManager.close(0))
        assertEquals(-1, SessionManager.getActiveIndex())
    }

    // ── MudConnection + GameSession against the stand-in MUD ──────────────────

    private var mud: StandInMud? = null
    private var session: GameSession? = null

    private fun connectToMud(): Pair<StandInMud, GameSession> {
        val m = StandInMud(0).apply { start() }.also { mud = it }
        val s = GameSession("Hero", "secret", "127.0.0.1", m.port).also { session = it }
        // Connecting happens outside idleUntil, and the login and welcome text arrive while the
        // test idles.
        s.connection.connect()
        return m to s
    }

    @After
    fun stopMud() {
        session?.destroy()
        mud?.stop()
    }

    @Test
    fun connectsLogsInWithNameThenPasswordAndTextReachesTheEmulator() {
        val (mud, session) = connectToMud()
        assertTrue(idleUntil(10000) { session.terminalText().contains("Welcome, Hero!") })
        // Login sends the name and then the password as the first two lines.
        assertEquals(listOf("Hero", "secret"), mud.received.take(2))
        assertFalse(session.connection.isDisconnected)
    }

    @Test
    fun gaggedPromptIsATailThatTheNextTextStartsANewLineAfter() {
        // A raw ServerSocket is used so the test decides exactly how the bytes are split between
        // reads.
        ServerSocket(0).use { server ->
            val s = GameSession("", "", "127.0.0.1", server.localPort).also { session = it }
            s.gagPrompt = true
            s.connection.connect()
            server.accept().use { sock ->
                // Each piece comes in a read of its own: a cut line, a prompt, text that goes on
                // after the prompt's line, and text on a new line after it.
                for (piece in listOf("one\r\ntw", "o\r\n> ", "three\r\n> ", "\r\nfour\r\n> ")) {
                    sock.getOutputStream().write(piece.toByteArray())
                    // A condition that is never true just idles for 150 ms, giving each piece time
                    // to arrive in a read of its own.
                    idleUntil(150) { false }
                }
                assertTrue(idleUntil { s.terminalText().contains("four") })
            }
            // The cut line is joined and carriage returns are dropped. "three" continues the first
            // prompt's line. The second prompt, which is followed by a line end, and the final
            // prompt are absent from the text.
            assertEquals("one\ntwo\n> three\nfour", s.terminalText())
            // The final prompt is kept as the current prompt instead of in the text.
            assertEquals("> ", s.currentPrompt)
        }
    }

    @Test
    fun connectRightAfterDisconnectKeepsTheNewConnection() {
        val (mud, session) = connectToMud()
        assertTrue(idleUntil(10000) { session.terminalText().contains("Welcome, Hero!") })
        session.connection.disconnect()
        // connect() comes straight after disconnect(). A second later, "look" must still reach the
        // MUD and the connection must not report being disconnected.
        session.connection.connect()
        idleUntil(1000) { false }
        session.send("look\r\n")
        assertTrue(mud.awaitLine({ it == "look" }, 3000) != null)
        assertFalse(session.connection.isDisconnected)
    }

    @Test
    fun msdpReportIsAnsweredWithTheLoginNameAndSetChangesTheValue() {
        val (_, session) = connectToMud()
        assertTrue(idleUntil(10000) { session.msdp["CHARACTER_NAME"] == "Hero" })
        session.send("set LEVEL 42\r\n")
        assertTrue(idleUntil(10000) { session.msdp["LEVEL"] == "42" })
    }
}
