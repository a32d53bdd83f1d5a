package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.bravitix.stubs.StandInMud
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The script tabs of the tools dialog, driven through the real dialog against the stand-in MUD. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ScriptTabsTest {
    private val mud = StandInMud(0).apply { start() }
    private lateinit var session: GameSession
    private lateinit var activity: GameActivity
    /**
     * Read through the session each time it is used, so it always refers to the current session's
     * engine.
     */
    private val engine get() = session.scriptEngine

    @Before fun setUp() {
        activity = startGame(mud).get()
        // The !! fails the setup if starting the game left no active session.
        session = activity.activeSession!!
    }

    @After fun tearDown() {
        SessionManager.clear()
        mud.stop()
    }

    @Test fun triggerAddedInTheFormFiresOnAServerLine() {
        val content = tab(R.id.tab_triggers)
        // The fields are name, pattern and command. Submitting "ping" has to bring back a server
        // line matching the pattern, and the trigger then sends "pong".
        fill(content, "echo", "You typed: ping", "pong")
        click(content, "Save")
        activity.submitCommand("ping")
        waitUntil { "pong" in mud.received }
        assertEquals(listOf("You typed: ping"), reload().triggers.map { it.pattern })
        // This also switches the trigger off, and then checks that editing and saving keep it off
        // in storage.
        assertEnabledStaysOffThroughEdit(content) { reload().triggers.map { it.enabled } }
    }

    @Test fun badRegexEmptyPatternAndBadIntervalAreRefused() {
        val content = tab(R.id.tab_triggers)
        // The unclosed group "([a-z" does not compile once Regex is on, so Save shows a toast
        // instead.
        fill(content, "bad", "([a-z", "x")
        content.all<Switch>().first { it.text == "Regex" }.isChecked = true
        click(content, "Save")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid regex"))
        // The second field is the pattern. A pattern made only of spaces is refused as empty.
        content.all<EditText>()[1].setText(" ")
        click(content, "Save")
        assertEquals("Pattern is empty", ShadowToast.getTextOfLatestToast())
        assertTrue(engine.data.triggers.isEmpty())
        // Both zero and text that is not a number are refused, with the timers tab reopened for
        // each one.
        for (interval in listOf("0", "ten")) {
            val timers = tab(R.id.tab_timers)
            fill(timers, "t", interval, "look")
            click(timers, "Save")
            assertEquals("Interval must be a positive number of seconds", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(engine.data.timers.isEmpty())
    }

    @Test fun aliasAddedDisabledByItsSwitchAndDeleted() {
        val content = tab(R.id.tab_aliases)
        // The backslash keeps Kotlin from treating $1 as a template, so the alias command is
        // literally "kill $1".
        fill(content, "kill", "kk", "kill \$1")
        click(content, "Save")
        activity.submitCommand("kk orc")
        waitUntil { "kill orc" in mud.received }
        row(content, 0).findViewById<Switch>(R.id.sw_enabled).performClick()
        activity.submitCommand("kk troll")
        // Once its switch is off, the alias no longer expands, and "kk troll" reaches the MUD
        // unchanged.
        waitUntil { "kk troll" in mud.received }
        assertEquals(listOf(false), reload().aliases.map { it.enabled })
        assertEnabledStaysOffThroughEdit(content) { reload().aliases.map { it.enabled } }
        // Delete removes the alias both from the engine and from storage.
        row(content, 0).findViewById<Button>(R.id.btn_delete).performClick()
        assertTrue(engine.data.aliases.isEmpty())
        assertTrue(reload().aliases.isEmpty())
    }

    @Test fun repeatTimerSendsItsCommandAndStopsFromItsButton() {
        val content = tab(R.id.tab_timers)
        fill(content, "tick", "1", "tock")
        content.all<RadioButton>().first { it.text == "Repeat" }.performClick()
        // Save only adds the timer. It starts when the row's start/stop button is pressed.
        click(content, "Save")
        val timer = engine.data.timers.single()
        row(content, 0).findViewById<Button>(R.id.btn_startstop).performClick()
        waitUntil { mud.received.count { it == "tock" } >= 2 }
        // The row is looked up again, after an idle, because the list may have rebound while the
        // timer ran.
        val stop = row(content, 0).findViewById<Button>(R.id.btn_startstop)
        assertEquals("Stop", stop.text)
        stop.performClick()
        assertFalse(engine.isTimerRunning(timer.id))
        // Stopping the timer changes nothing in the stored timer.
        assertEquals(listOf(timer), reload().timers)
    }

    @Test fun aSecondDeleteTapWhileAListRefreshesIsIgnored() {
        // Each entry gives the tab's id, the field values for a given name, and a reader of that
        // kind's names in the engine. Variables have two fields, and timers need a number in their
        // second field.
        val forms = listOf<Triple<Int, (String) -> Array<String>, () -> List<String>>>(
            Triple(R.id.tab_triggers, { n -> arrayOf(n, n, "look") }, { engine.data.triggers.map { it.name } }),
            Triple(R.id.tab_aliases, { n -> arrayOf(n, n, "look") }, { engine.data.aliases.map { it.name } }),
            Triple(R.id.tab_timers, { n -> arrayOf(n, "5", "look") }, { engine.data.timers.map { it.name } }),
            Triple(R.id.tab_variables, { n -> arrayOf(n, "1") }, { engine.data.variables.map { it.name } }),
        )
        for ((id, fields, names) in forms) {
            val content = tab(id)
            for (name in listOf("first", "second")) {
                fill(content, *fields(name))
                click(content, "Save")
            }
            // Row 0 is "first". Both taps land on the same button with no idle in between, so the
            // list has not refreshed yet and only one delete may happen.
            val delete = row(content, 0).findViewById<Button>(R.id.btn_delete)
            delete.performClick()
            delete.performClick()
            assertEquals(listOf("second"), names())
        }
    }

    @Test fun variableAddedAndEditedIsSubstitutedInTypedCommands() {
        val content = tab(R.id.tab_variables)
        fill(content, "target", "orc")
        click(content, "Save")
        activity.submitCommand("kill @target")
        waitUntil { "kill orc" in mud.received }
        row(content, 0).findViewById<Button>(R.id.btn_edit).performClick()
        content.all<EditText>()[1].setText("troll")
        click(content, "Save")
        // The edited value is sent through the command field and the Send button, the path a typed
        // command takes, rather than through submitCommand.
        activity.findViewById<EditText>(R.id.et_command).setText("kill @target")
        activity.findViewById<View>(R.id.btn_send).performClick()
        waitUntil { "kill troll" in mud.received }
        assertEquals(listOf("target" to "troll"), reload().variables.map { it.name to it.value })
    }

    /** Switches the first row off (unless it is off), then Edit shows it off and Save keeps it off. */
    private fun assertEnabledStaysOffThroughEdit(content: View, stored: () -> List<Boolean>) {
        // The form's Enabled switch must show off after Edit, and after Save the store must hold
        // exactly one entry, still disabled.
        val enabled = row(content, 0).findViewById<Switch>(R.id.sw_enabled)
        if (enabled.isChecked) enabled.performClick()
        row(content, 0).findViewById<Button>(R.id.btn_edit).performClick()
        idle()
        assertFalse(content.all<Switch>().first { it.text == "Enabled" }.isChecked)
        click(content, "Save")
        assertEquals(listOf(false), stored())
    }

    /** What the tab saved, as the session's scripts load it again. */
    private fun reload() = ScriptStore.load(activity, session.charName, session.persistenceKeySuffix())

    private fun tab(id: Int) = activity.openToolsTab(id)

    /** Clicks Add and types [texts] into the form's fields in order. */
    private fun fill(content: View, vararg texts: String) {
        click(content, "Add")
        // zip stops at the shorter list, so fields beyond the given texts are left as they are.
        content.all<EditText>().zip(texts).forEach { (field, text) -> field.setText(text) }
    }

    private fun click(content: View, label: String) {
        content.all<Button>().first { it.text == label }.performClick()
        idle()
    }

    private fun row(content: View, index: Int): View {
        idle()
        // The list is laid out here so that a view holder exists for the index. The !! fails if
        // that position is not bound.
        val rv = content.all<RecyclerView>().single().also { it.layOut() }
        return rv.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    /**
     * check throws IllegalStateException, with the MUD's received lines in the message, when
     * idleUntil reports that the condition never held.
     */
    private fun waitUntil(cond: () -> Boolean) = check(idleUntil(cond = cond)) { "the MUD received ${mud.received}" }
}
