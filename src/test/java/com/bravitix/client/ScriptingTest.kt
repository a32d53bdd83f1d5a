/*
 * Unit tests for CommandProcessor's hash commands and substitutions, ScriptEngine's alias
 * expansion and triggers, and ChannelDetector's naming of channels. run() passes the vars, MSDP
 * values and captures to CommandProcessor.process, collecting sent text in sent and notes in
 * notes. The engine shares the same sent list but sends from a single-thread executor named
 * "script-test", so trigger tests call drain() before reading it. The Robolectric runner supplies
 * the main Looper that the engine's Handler needs.
 */
package com.bravitix.client

import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScriptingTest {

    // ── CommandProcessor ────────────────────────────────────────────────────────

    private val sent = CopyOnWriteArrayList<String>()
    /**
     * sent is a CopyOnWriteArrayList because the engine adds to it from the executor thread while
     * the test thread reads it. notes is only touched on the test thread.
     */
    private val notes = mutableListOf<String>()

    private fun run(cmd: String, vars: MutableMap<String, String> = mutableMapOf(),
                    msdp: Map<String, String> = emptyMap(), captures: List<String> = emptyList()) =
        CommandProcessor.process(cmd, captures, vars, msdp, { sent.add(it) }, { notes.add(it) })

    @Test
    fun repeatCountSendsThatManyTimesClampedTo1000AndTooLargeFallsBackToOne() {
        // Each repetition is sent with "\r\n" appended.
        run("#3 look")
        assertEquals(List(3) { "look\r\n" }, sent)
        sent.clear(); run("#5000 look"); assertEquals(1000, sent.size)
        sent.clear(); run("#0 look"); assertEquals(1, sent.size)
        // A count too large for an Int is not clamped to 1000. It falls back to one send.
        sent.clear(); run("#99999999999 look"); assertEquals(listOf("look\r\n"), sent)
    }

    @Test
    fun varSetsPlainAndBracedFormsExpandingTheValueOnce() {
        val vars = mutableMapOf("hp" to "100")
        run("#var target orc", vars)
        run("#var {who} {Big Bob}", vars)
        // "@hp" is expanded at the moment #var runs, so copy keeps 100 after hp later becomes 5.
        // "#var lonely" has no value and sets nothing.
        run("#var copy @hp", vars)
        run("#var lonely", vars)
        vars["hp"] = "5"
        assertEquals(mapOf("hp" to "5", "target" to "orc", "who" to "Big Bob", "copy" to "100"), vars)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun mathKeepsPrecedenceReadsVariablesAndDivisionByZeroGivesZero() {
        val vars = mutableMapOf("hp" to "100")
        // Worked results: 2+3*4 = 14. 10−3+2 = 9, evaluated left to right. @hp/4−1 = 100/4−1 = 24.
        // For 8/0*3, the division by zero gives 0, and 0*3 = 0.
        run("#math a 2+3*4", vars)
        run("#math {b} {10 - 3 + 2}", vars)
        run("#math c @hp/4-1", vars)
        run("#math d 8/0*3", vars)
        assertEquals(listOf("14", "9", "24", "0"), listOf(vars["a"], vars["b"], vars["c"], vars["d"]))
    }

    @Test
    fun ifRunsItsCommandsOnlyWhenTheConditionHolds() {
        // With hp 30, the first condition holds, so "flee" is sent and "#note low" inside the
        // braces goes to the note callback. ";" separates the commands.
        run("#if {@hp < 50} {flee;#note low}", mutableMapOf("hp" to "30"))
        run("#if {@hp >= 50} {rest}", mutableMapOf("hp" to "30"))
        run("#if {@hp == 30} {grin}", mutableMapOf("hp" to "30"))
        assertEquals(listOf("flee\r\n", "grin\r\n"), sent)
        assertEquals(listOf("low"), notes)
    }

    @Test
    fun noteGoesToNoteFnWithSubstitutionAndIsNotSent() {
        run("#note {hp is @hp}", mutableMapOf("hp" to "7"))
        run("#note plain words")
        assertEquals(listOf("hp is 7", "plain words"), notes)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun capturesVariablesAndMsdpAreSubstitutedUnknownBecomesEmpty() {
        // %1 becomes the first capture "orc", @who becomes "bob" and @msdp.ROOM_NAME becomes
        // "Hall". The unknown @nobody becomes empty.
        run("say %1-@who-@msdp.ROOM_NAME-@nobody.", mutableMapOf("who" to "bob"),
            mapOf("ROOM_NAME" to "Hall"), listOf("orc"))
        assertEquals(listOf("say orc-bob-Hall-.\r\n"), sent)
    }

    // ── ScriptEngine ────────────────────────────────────────────────────────────

    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "script-test") }
    private val sendThreads = CopyOnWriteArrayList<String>()
    /**
     * sendFn records each text together with the name of the thread that sent it. The timer
     * callback does nothing here.
     */
    private val engine = ScriptEngine(
        sendFn = { sent.add(it); sendThreads.add(Thread.currentThread().name) },
        executor = executor,
        uiHandler = Handler(Looper.getMainLooper()),
        onTimerStateChanged = {}
    )

    @After
    fun stopExecutor() { executor.shutdownNow() }

    /** Waits (bounded) until every command scheduled within the next 400 ms has run. */
    private fun drain() { executor.schedule(Callable { }, 400, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS) }

    @Test
    fun aliasWithArgsSubstitutesDollarOneAndDollarStar() {
        engine.data.aliases.add(Alias(name = "kill", alias = "k", commands = "kill $1\nsay $*", enabled = true))
        // "K" matches the alias "k" regardless of case. $1 is "Orc", and $* is the arguments
        // joined by single spaces despite the double space. Lines come back without "\r\n".
        assertEquals(listOf("kill Orc", "say Orc Two"), engine.expandAlias("K Orc  Two"))
    }

    @Test
    fun aliasMatchesOnlyTheWholeWordAndSkipsDisabledOnes() {
        engine.data.aliases.add(Alias(name = "n", alias = "n", commands = "north", enabled = true))
        engine.data.aliases.add(Alias(name = "off", alias = "go", commands = "walk", enabled = false))
        engine.data.aliases.add(Alias(name = "on", alias = "go", commands = "run", enabled = true))
        // "north" is not an alias word, so it gives null. The disabled "go" is skipped in favour
        // of the enabled one.
        assertNull(engine.expandAlias("north"))
        assertEquals(listOf("north"), engine.expandAlias("N"))
        assertEquals(listOf("run"), engine.expandAlias("go"))
    }

    @Test
    fun plainTriggersIgnoreCaseUnlessCaseSensitive() {
        engine.data.triggers.add(Trigger(name = "food", pattern = "you are hungry", commands = "eat bread",
            enabled = true, caseSensitive = false))
        engine.data.triggers.add(Trigger(name = "gold", pattern = "Gold", commands = "get gold",
            enabled = true, caseSensitive = true))
        // The case-insensitive trigger matches the upper-case text. The case-sensitive "Gold" does
        // not match "gold".
        engine.runTriggers("YOU ARE HUNGRY and see gold\r\n")
        drain()
        assertEquals(listOf("eat bread\r\n"), sent)
    }

    @Test
    fun regexTriggerSendsCapturesOnItsExecutorAndInvalidRegexIsNoMatch() {
        // The regex "([" does not compile. It counts as no match instead of stopping the other
        // triggers.
        engine.data.triggers.add(Trigger(name = "bad", pattern = "([", commands = "oops",
            enabled = true, caseSensitive = false, isRegex = true))
        engine.data.triggers.add(Trigger(name = "fight", pattern = "^(\\w+) attacks (\\w+)", commands = "kill %1\nsay %2",
            enabled = true, caseSensitive = false, isRegex = true))
        engine.runTriggers("Goblin attacks you!")
        drain()
        assertEquals(listOf("kill Goblin\r\n", "say you\r\n"), sent)
        // Both commands were sent on the engine's executor thread.
        assertEquals(listOf("script-test", "script-test"), sendThreads)
    }

    // ── ChannelDetector ─────────────────────────────────────────────────────────

    @Test
    fun builtInChannelsWinOverCustomOnes() {
        val custom = listOf(CustomChannel(name = "MyChat", patternString = "^\\[CHAT"))
        // The built-in name "Chat" is returned for a line that the custom channel's pattern also
        // targets.
        assertEquals("Chat", ChannelDetector.detectWithCustom("  [CHAT: Bob] hi", custom))
    }

    @Test
    fun enabledCustomChannelIsNamedWithPrefixAndDisabledIsSkipped() {
        val off = CustomChannel(name = "Off", patternString = "^\\[guild\\]", enabled = false)
        val on = CustomChannel(name = "Guild", patternString = "^\\[guild\\]")
        // The pattern "^\[guild\]" matches "[Guild]", so custom patterns match regardless of case.
        // The name comes back with the prefix "custom_". With only the disabled channel, nothing
        // is detected.
        assertEquals("custom_Guild", ChannelDetector.detectWithCustom("[Guild] Bob: hi", listOf(off, on)))
        assertNull(ChannelDetector.detectWithCustom("[Guild] Bob: hi", listOf(off)))
    }
}
