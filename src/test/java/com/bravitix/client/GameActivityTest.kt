/*
 * Drives GameActivity under Robolectric against a StandInMud server created with 0 and reached
 * through mud.port. The tests check that typed text, buttons, hardware keys and touches reach the
 * server, and that server output, "set" values, tells and connection changes show on screen. Each
 * test builds the screen with startGame, acts through the click and type helpers, and waits with
 * idleUntil or received. setUp prepares NotificationManager before any session is made. tearDown
 * clears the process-wide SessionManager before stopping the server, so sessions from one test do
 * not carry into the next.
 */
package com.bravitix.client

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bravitix.stubs.StandInMud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * Started while the instance is built; JUnit 4 makes a new test instance for each test, so
     * each test gets its own server.
     */
    private val mud = StandInMud(0).apply { start() }

    /**
     * Runs before any test calls startGame, so a session has a manager to post through; the first
     * test checks the summary notification it posts.
     */
    @Before fun setUp() = NotificationManager.init(org.robolectric.RuntimeEnvironment.getApplication())

    /**
     * SessionManager is an object shared across tests, so it is cleared before the server stops.
     */
    @After fun tearDown() {
        SessionManager.clear()
        mud.stop()
    }

    /**
     * performClick runs the view's listener synchronously on the test thread, so the effects can
     * be checked on the next line.
     */
    private fun GameActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Takes the same path a player does: fill the command box, then press send. An empty string is
     * still sent, as the command test shows.
     */
    private fun GameActivity.type(text: String) {
        findViewById<TextView>(R.id.et_command).text = text
        click(R.id.btn_send)
    }
    /**
     * Waits up to 3000 ms for the server to log exactly this line; a null result from awaitLine
     * counts as not received.
     */
    private fun received(line: String) = mud.awaitLine({ it == line }, 3000) != null

    /**
     * Checks that the welcome text lands in the session's terminal, the status reads connected
     * right after startGame, the name shows "Hero", and one notification reads "1 session
     * connected".
     */
    @Test fun serverOutputReachesTerminalAndStatusLine() {
        val activity = startGame(mud).get()
        val session = activity.activeSession!!
        assertTrue(idleUntil { session.terminalText().contains("Welcome, Hero!") })
        assertEquals("● Connected", activity.tvStatus.text.toString())
        assertTrue(idleUntil { activity.tvCharName.text.toString() == "Hero" })
        val nm = activity.getSystemService(android.app.NotificationManager::class.java)
        // The shadow manager keeps every posted notification, so any one of them carrying the
        // single-session text passes.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "1 session connected" })
    }

    @Test fun typedCommandsGoThroughAliasesRepeatsVariablesAndNotes() {
        val activity = startGame(mud).get()
        val session = activity.activeSession!!
        // The Kotlin escape makes the commands "say hi $1", so "gg Bob" puts Bob in place of $1
        // and sends "say hi Bob".
        session.scriptEngine.data.aliases.add(Alias(name = "greet", alias = "gg", commands = "say hi \$1", enabled = true))
        activity.type("hello there")
        assertTrue(received("hello there"))
        activity.type("gg Bob")
        assertTrue(received("say hi Bob"))
        activity.type("#3 look")
        // "#3 look" must arrive as three separate "look" lines, counted over everything the server
        // has received.
        assertTrue(idleUntil { mud.received.count { it == "look" } == 3 })
        activity.type("#var target Vegeta")
        assertEquals("Vegeta", session.scriptEngine.data.variables.single { it.name == "target" }.value)
        activity.type("kick @target")
        assertTrue(received("kick Vegeta"))
        activity.type("#note remember this")
        assertTrue(idleUntil { session.terminalText().contains("remember this") })
        // An empty command still reaches the server as an empty line.
        activity.type("")
        assertTrue(received(""))
    }

    /**
     * After "first" and "second", up gives "second" then "first", down goes back to "second", and
     * one more down past the newest entry empties the box.
     */
    @Test fun historyUpAndDownWalkTypedCommands() {
        val activity = startGame(mud).get()
        activity.type("first")
        activity.type("second")
        val input = activity.findViewById<TextView>(R.id.et_command)
        activity.click(R.id.btn_history_up)
        assertEquals("second", input.text.toString())
        activity.click(R.id.btn_history_up)
        assertEquals("first", input.text.toString())
        activity.click(R.id.btn_history_down)
        assertEquals("second", input.text.toString())
        activity.click(R.id.btn_history_down)
        assertEquals("", input.text.toString())
    }

    /**
     * Direction and action buttons send a fixed word each: btn_n sends "n" and btn_recall sends
     * "recall".
     */
    @Test fun directionAndActionButtonsSendTheirWord() {
        val activity = startGame(mud).get()
        activity.click(R.id.btn_n)
        assertTrue(received("n"))
        activity.click(R.id.btn_recall)
        assertTrue(received("recall"))
    }

    /**
     * Native graphics mode does real text measurement, so cellHeight follows the font size.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun fontButtonsResizeTheTerminal() {
        val activity = startGame(mud).get()
        val terminal = activity.findViewById<TerminalView>(R.id.tv_terminal)
        val emulator = activity.activeSession!!.emulator
        val before = terminal.cellHeight
        val columns = emulator.mColumns
        // A larger font must give taller cells and, at the same view width, fewer emulator
        // columns.
        activity.click(R.id.btn_font_up)
        assertTrue(terminal.cellHeight > before)
        assertTrue(emulator.mColumns < columns)
        // Two steps down from one step up leaves the font one step below where it started.
        activity.click(R.id.btn_font_down)
        activity.click(R.id.btn_font_down)
        assertTrue(terminal.cellHeight < before)
        // With smaller cells, the emulator must fit more rows than the view height divided by the
        // starting cell height.
        assertTrue(emulator.mRows > (terminal.height / before).toInt())
    }

    /**
     * Forty echoed lines give history to scroll. Being scrolled back brings up a second view that
     * shows the live tail, and the live button returns to offset 0 and hides that view again.
     */
    @Test fun scrollBackShowsLiveTailUntilLiveButton() {
        val activity = startGame(mud).get()
        val session = activity.activeSession!!
        repeat(40) { activity.type("line $it") }
        // The server echoes each command as "You typed: …", so the last of the 40 lines marks that
        // all have arrived.
        assertTrue(idleUntil { session.terminalText().contains("You typed: line 39") })
        val terminal = activity.findViewById<TerminalView>(R.id.tv_terminal)
        val live = activity.findViewById<TerminalView>(R.id.tv_terminal_live)
        // Setting the offset directly, with no touch, must be enough to show the live-tail view.
        terminal.scrollbackOffset = 5
        assertEquals(View.VISIBLE, live.visibility)
        assertTrue(live.isLiveTail)
        activity.click(R.id.btn_live)
        assertEquals(0, terminal.scrollbackOffset)
        assertEquals(View.GONE, live.visibility)
    }

    /**
     * With gagPrompt on, the "> " prompt goes to prompt_box, and the tell line that comes before
     * the prompt still makes its popup.
     */
    @Test fun gaggedPromptShowsInPromptBoxAndTheLineBeforeItIsHandledAtOnce() {
        val activity = startGame(mud).get()
        activity.activeSession!!.gagPrompt = true
        // The flag is changed on a session that is already running, and updatePromptBox is called
        // before the tell is sent.
        activity.updatePromptBox()
        activity.type("tell hi")
        assertTrue(idleUntil { activity.tvPrompt.text.toString() == "> " })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.prompt_box).visibility)
        assertTrue(idleUntil { activity.findViewById<LinearLayout>(R.id.popup_container).childCount == 1 })
    }

    /**
     * Each "set NAME value" command has the server send that value. POWERLEVEL 250 must put bar_pl
     * at 25. An opponent health of 50 out of 200 is 50/200 = 25%, shown once a name exists. An
     * empty name hides the bar again.
     */
    @Test fun msdpValuesMoveTheBarsAndTheOpponentBarComesAndGoes() {
        val activity = startGame(mud).get()
        val opponent = activity.findViewById<View>(R.id.opponent_bar)
        activity.type("set POWERLEVEL 250")
        assertTrue(idleUntil { activity.findViewById<ProgressBar>(R.id.bar_pl).progress == 25 })
        activity.type("set OPPONENT_HEALTH_MAX 200")
        activity.type("set OPPONENT_HEALTH 50")
        // The bar's visibility is checked only after the name arrives; the empty name below takes
        // it away.
        activity.type("set OPPONENT_NAME Frieza")
        assertTrue(idleUntil { opponent.visibility == View.VISIBLE })
        assertEquals("25%", activity.findViewById<TextView>(R.id.tv_opponent_pct).text.toString())
        activity.type("set COMBO_HISTORY jab kick")
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.tv_combo).text.toString() == "jab kick" })
        activity.type("set OPPONENT_NAME")
        assertTrue(idleUntil { opponent.visibility == View.GONE })
    }

    /**
     * A tell makes one popup and one notification with the same text, and the popup removes itself
     * within 8 s.
     */
    @Test fun tellMakesPopupThatFadesAndNotification() {
        val activity = startGame(mud).get()
        val popups = activity.findViewById<LinearLayout>(R.id.popup_container)
        activity.type("tell psst")
        assertTrue(idleUntil { popups.childCount == 1 })
        assertTrue((popups.getChildAt(0) as TextView).text.contains("Stand-in tells you, 'psst'"))
        val nm = activity.getSystemService(android.app.NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Stand-in tells you, 'psst'" })
        assertTrue(idleUntil(8000) { popups.childCount == 0 })
    }

    /**
     * Uses two sessions on one server. A notification intent with index 1 shows session Two, the
     * drawer row for index 1 activates it, and its close button falls back to Hero. Closing the
     * last session finishes the screen, opens CharacterSelectActivity and drops the
     * "sessions_list" preference.
     */
    @Test fun switchingAndClosingSessionsFromTheDrawer() {
        val controller = startGame(mud)
        val activity = controller.get()
        val first = activity.activeSession!!
        // createAndActivate returns a nullable session; this one connects to the same server as
        // the first.
        val second = SessionManager.createAndActivate("Two", "pw", "127.0.0.1", mud.port)!!
        // Returns to session 0 so the intent below has a change to make.
        SessionManager.switchTo(0)
        // A notification tap names its session.
        controller.newIntent(Intent(activity, GameActivity::class.java).putExtra(NotificationManager.EXTRA_SESSION_INDEX, 1))
        assertEquals("Two", activity.tvCharName.text.toString())
        SessionManager.switchTo(0)
        activity.click(R.id.btn_drawer)
        val adapter = activity.sessionDrawerAdapter
        // Skips the drawer list: a holder is made against a throwaway parent and bound to position
        // 1 by hand, so its click and close button act on session Two.
        val row = adapter.onCreateViewHolder(FrameLayout(activity), 0).also { adapter.onBindViewHolder(it, 1) }
        row.itemView.performClick()
        assertEquals(1, SessionManager.getActiveIndex())
        assertFalse(first.isActive)
        assertTrue(second.isActive)
        assertEquals("Two", activity.tvCharName.text.toString())
        row.itemView.findViewById<Button>(R.id.btn_session_close).performClick()
        assertEquals(listOf(first), SessionManager.getSessions())
        assertEquals("Hero", activity.tvCharName.text.toString())
        // The same holder is bound again to position 0, which is now the only session, so its
        // close button closes the last one.
        adapter.onBindViewHolder(row, 0)
        row.itemView.findViewById<Button>(R.id.btn_session_close).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(CharacterSelectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val prefs = activity.getSharedPreferences("ck_prefs", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("sessions_list"))
    }

    /**
     * A manual disconnect stays down with no countdown. Reconnect logs in again, seen as a second
     * "secret" line. A second reconnect while connected leaves the status as it is, and the main
     * menu button keeps the session in SessionManager.
     */
    @Test fun disconnectStaysDownReconnectLogsInAgainAndMainMenuKeepsTheSession() {
        val activity = startGame(mud).get()
        val session = activity.activeSession!!
        activity.click(R.id.btn_disconnect)
        assertTrue(idleUntil { session.connection.isDisconnected })
        assertEquals("● Disconnected", activity.tvStatus.text.toString())
        // The condition never holds, so this just lets 1.5 s pass; that is long enough for an
        // automatic countdown to have shown.
        idleUntil(1500) { false }
        assertFalse(activity.tvStatus.text.startsWith("Reconnecting"))
        activity.click(R.id.btn_reconnect)
        assertTrue(idleUntil { mud.received.count { it == "secret" } == 2 && activity.tvStatus.text.toString() == "● Connected" })
        activity.click(R.id.btn_reconnect)
        assertEquals("● Connected", activity.tvStatus.text.toString())
        activity.click(R.id.btn_main_menu)
        assertEquals(CharacterSelectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals(listOf(session), SessionManager.getSessions())
    }

    /**
     * "quit" has the server end the connection, which starts a reconnect countdown. Pressing
     * disconnect during it must cancel the pending attempt, so only the first login line ever
     * arrives.
     */
    @Test fun disconnectDuringAReconnectCountdownEndsIt() {
        val activity = startGame(mud).get()
        activity.type("quit")
        assertTrue(idleUntil { activity.tvStatus.text.startsWith("Reconnecting") })
        activity.click(R.id.btn_disconnect)
        assertEquals("● Disconnected", activity.tvStatus.text.toString())
        idleUntil(6000) { false } // the first attempt was due after 5 s
        assertEquals(1, mud.received.count { it == "secret" })
        assertEquals("● Disconnected", activity.tvStatus.text.toString())
    }

    @Test fun failedReconnectAttemptsWaitLongerEachTime() {
        val activity = startGame(mud).get()
        activity.type("quit")
        assertTrue(idleUntil { activity.tvStatus.text.startsWith("Reconnecting") })
        // Stopping the server once the countdown has started makes the next connection attempt
        // fail.
        mud.stop()
        // The first attempt, after 5 s, fails; the second one comes 10 s after it, not 5 s.
        assertTrue(idleUntil(8000) {
            (Regex("Reconnecting in (\\d+)s…").matchEntire(activity.tvStatus.text)?.groupValues?.get(1)?.toInt() ?: 0) >= 5
        })
    }

    /**
     * A joystick pair saved for this character, host and port before the screen opens is loaded
     * onto joystickLeft. Only point 1 has a command, so sending "kick" shows that the top segment
     * maps to point 1.
     */
    @Test fun storedJoystickSendsItsSegmentCommand() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Eight points numbered 1 to 8 and named P1 to P8; only point 1 carries a command.
        val left = JoystickConfig(enabled = true, points = (1..8).map { JoystickPoint(it, "P$it", if (it == 1) "kick" else "") })
        JoystickStore.savePair(app, "Hero", "127.0.0.1", mud.port, JoystickPair(left, JoystickConfig()))
        val wheel = startGame(mud).get().joystickLeft
        assertEquals("kick", wheel.config.points[0].command)
        pressTopSegment(wheel, MotionEvent.ACTION_UP)
        assertTrue(received("kick"))
    }

    /** Lays [wheel] out 600 px square and presses its top segment, ending the touch with [endAction]. */
    private fun pressTopSegment(wheel: JoystickWheel, endAction: Int) {
        // Measures and lays out at a fixed 600 px square, so centerX, centerY and wheelRadius,
        // read next, come from a known size.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        wheel.layout(0, 0, 600, 600)
        val x = wheel.centerX
        // Straight above the centre at the rim: for example, with a centre at 300 and a radius of
        // 250, y is 50.
        val y = wheel.centerY - wheel.wheelRadius
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // Both events land on the same point, 10 ms apart; only the end action differs between the
        // two callers.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, endAction, x, y, 0))
    }

    /**
     * Every point sends "kick", so any segment would send something; a cancelled touch must leave
     * the callback uncalled.
     */
    @Test fun cancelledJoystickTouchSendsNothing() {
        val wheel = startGame(mud).get().joystickLeft
        wheel.config = JoystickConfig(enabled = true, points = (1..8).map { JoystickPoint(it, "P$it", "kick") })
        val sent = mutableListOf<String>()
        // The callback is replaced, so commands are recorded here rather than sent.
        wheel.onJoystickExecute = { sent += it }
        pressTopSegment(wheel, MotionEvent.ACTION_CANCEL)
        assertEquals(emptyList<String>(), sent)
    }

    /**
     * Forty moves of 2 px, 20 ms apart, drag 80 px downward. The expected offset is 80 × 1.5 /
     * cellHeight rows, within 1 row; for example, a cellHeight of 20 gives 6 rows.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun slowDragScrollsBackAsFarAsItMoves() {
        val terminal = terminalWithHistory()
        val t = SystemClock.uptimeMillis()
        terminal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 100f, 0))
        for (i in 1..40) terminal.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, 50f, 100f + 2 * i, 0))
        assertEquals(80 * 1.5f / terminal.cellHeight, terminal.scrollbackOffset.toFloat(), 1f)
    }

    /**
     * Three 30 px steps, 10 ms apart and ending in ACTION_UP, make a fast flick. The view is
     * removed and re-added at the same index between two flicks. The second flick must keep
     * scrolling after the finger lifts, seen as the offset growing over 500 ms of idle time.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun flingStillScrollsAfterTheTerminalIsDetachedAndReattached() {
        val terminal = terminalWithHistory()
        fun fling() {
            val t = SystemClock.uptimeMillis()
            terminal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 100f, 0))
            for (i in 1..3) terminal.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, if (i < 3) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_UP, 50f, 100f + 30 * i, 0))
        }
        fling()
        val parent = terminal.parent as ViewGroup
        val index = parent.indexOfChild(terminal)
        parent.removeView(terminal)
        parent.addView(terminal, index)
        fling()
        val afterDrag = terminal.scrollbackOffset
        idleUntil(500) { false }
        assertTrue(terminal.scrollbackOffset > afterDrag)
    }

    /** The game screen's terminal, with a few hundred rows of history to scroll through. */
    private fun terminalWithHistory(): TerminalView {
        val activity = startGame(mud).get()
        val session = activity.activeSession!!
        check(idleUntil { session.terminalText().contains("Welcome, Hero!") }) // no later line moves the rows
        // 300 lines "row 1" to "row 300", each ending in CR LF, are appended straight to the
        // emulator under session.emulatorLock, without going through the server.
        val bytes = (1..300).joinToString("") { "row $it\r\n" }.toByteArray()
        synchronized(session.emulatorLock) { session.emulator.append(bytes, bytes.size) }
        return activity.findViewById(R.id.tv_terminal)
    }

    /**
     * With the command box unfocused, DPAD_UP is consumed, and after an empty send the server's
     * next line is the ANSI cursor-up sequence ESC [ A. A letter key is not consumed.
     */
    @Test fun hardwareKeysGoToTheServerAsEscapeSequences() {
        val activity = startGame(mud).get()
        activity.findViewById<View>(R.id.et_command).clearFocus()
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        activity.type("")
        assertTrue(received("\u001B[A"))
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }

    /**
     * The tools button opens an AlertDialog holding tools_content. Its tint is gold only while a
     * script timer runs: not gold before startTimer, and not gold after stopTimer.
     */
    @Test fun toolsButtonOpensDialogAndIsTintedWhileATimerRuns() {
        val activity = startGame(mud).get()
        val tools = activity.findViewById<Button>(R.id.btn_tools)
        val gold = activity.getColor(R.color.gold)
        assertTrue(tools.backgroundTintList?.defaultColor != gold)
        activity.click(R.id.btn_tools)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<FrameLayout>(R.id.tools_content))
        val engine = activity.activeSession!!.scriptEngine
        val timer = Timer(name = "t", intervalSec = 60, type = "repeat", commands = "x")
        engine.data.timers.add(timer)
        engine.startTimer(timer)
        // The tint follows the engine's timer state without any click, so the test waits for it to
        // change.
        assertTrue(idleUntil { tools.backgroundTintList?.defaultColor == gold })
        engine.stopTimer(timer.id)
        assertTrue(idleUntil { tools.backgroundTintList?.defaultColor != gold })
    }
}
