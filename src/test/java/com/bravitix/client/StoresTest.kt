/*
 * Checks each settings store against Robolectric's SharedPreferences: the store's save and load
 * should return the same value, and hand-written bad text should give a fixed fallback. The `put`
 * helper writes raw strings straight under a store's key, so a test can plant malformed data
 * without the store's own save. The tests differ on how much bad data is dropped: one bad entry
 * empties the character, script and channel data, but loses only that entry from the saved
 * sessions.
 */
package com.bravitix.client

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.bravitix.client.JoystickSizeStore.JoystickPosition
import com.bravitix.client.JoystickSizeStore.JoystickStyle

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * `commit()` writes synchronously, so the next load sees the value. Most stores use
     * "ck_prefs"; the joystick size test passes "bravitix_prefs".
     */
    private fun put(key: String, value: String, prefs: String = "ck_prefs") =
        ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).commit()

    @Test
    fun charactersRoundTripAndOneBadEntryOrBadJsonGivesEmptyList() {
        val chars = listOf(Character("Hero", "pw", "127.0.0.1", 4000, "Mud"), Character("Two", "p2"))
        CharacterStore.save(ctx, chars)
        assertEquals(chars, CharacterStore.load(ctx))
        // The second entry has no password, and the whole list loads empty, not just "A".
        put("characters", """[{"name":"A","password":"p"},{"name":"B"}]""")
        assertTrue(CharacterStore.load(ctx).isEmpty())
        put("characters", "not json")
        assertTrue(CharacterStore.load(ctx).isEmpty())
    }

    @Test
    fun scriptsRoundTripPerKeySuffixAndMalformedEntryGivesEmptyData() {
        val data = ScriptData().apply {
            aliases.add(Alias(name = "k", alias = "k", commands = "kill $1", enabled = false))
            triggers.add(Trigger(name = "t", pattern = "^x(\\d)", commands = "a\nb", enabled = true,
                caseSensitive = true, isRegex = true))
            timers.add(Timer(name = "tm", intervalSec = 5, type = "once", commands = "save"))
            variables.add(Variable(name = "v", value = "1"))
        }
        ScriptStore.save(ctx, "Hero", data, "h_1")
        assertEquals(data, ScriptStore.load(ctx, "Hero", "h_1"))
        // Data saved with suffix "h_1" can't be seen without it, so the suffix is part of the key.
        assertEquals(ScriptData(), ScriptStore.load(ctx, "Hero"))
        // "tools_Hero" is the unsuffixed key. The alias has only a name, and the result is empty
        // even though the variables entry is valid.
        put("tools_Hero", """{"variables":[{"name":"v","value":"1"}],"aliases":[{"name":"a"}]}""")
        assertEquals(ScriptData(), ScriptStore.load(ctx, "Hero"))
    }

    @Test
    fun customChannelsRoundTripMissingEnabledLoadsEnabledAndBadEntryDropsAll() {
        val chans = listOf(CustomChannel(name = "Guild", patternString = "^\\[G\\]", enabled = false),
            CustomChannel(name = "Trade", patternString = "sells"))
        ChannelStore.save(ctx, "Hero", chans, "h_1")
        assertEquals(chans, ChannelStore.load(ctx, "Hero", "h_1"))
        put("custom_channels_Hero", """{"customChannels":[{"id":"1","name":"A","patternString":"a","createdAt":5}]}""")
        // A stored channel without "enabled" loads as enabled (the last argument, true).
        assertEquals(listOf(CustomChannel("1", "A", "a", 5, true)), ChannelStore.load(ctx, "Hero"))
        put("custom_channels_Hero", """{"customChannels":[{"id":"1","name":"A","patternString":"a","createdAt":5},{"id":"2"}]}""")
        assertTrue(ChannelStore.load(ctx, "Hero").isEmpty())
    }

    @Test
    fun joystickPairRoundTripsPadsToEightPointsAndFallsBackOnBadJson() {
        // Eight points at positions 1 to 8, so the left side is full.
        val left = JoystickConfig(true, (1..8).map { JoystickPoint(it, "p$it", "cmd$it") })
        val pair = JoystickPair(left, JoystickConfig())
        JoystickStore.savePair(ctx, "Hero", "h", 1, pair)
        assertEquals(pair, JoystickStore.loadPair(ctx, "Hero", "h", 1))

        put("joystick_left_Hero_h_2", """{"enabled":true,"points":[{"position":1,"name":"N","command":"north"}]}""")
        // Broken JSON on the right side gives a default `JoystickConfig`, while the left side
        // still loads.
        put("joystick_right_Hero_h_2", "{broken")
        val loaded = JoystickStore.loadPair(ctx, "Hero", "h", 2)
        assertEquals(listOf(JoystickPoint(1, "N", "north")) + (2..8).map { JoystickPoint(it) }, loaded.left.points)
        assertTrue(loaded.left.enabled)
        assertEquals(JoystickConfig(), loaded.right)
    }

    @Test
    fun joystickSizeSettingsRoundTripAndBadPositionOrStyleFallBack() {
        JoystickSizeStore.saveSize(ctx, "Hero", "h", 1, true, 1.5f)
        JoystickSizeStore.savePosition(ctx, "Hero", "h", 1, true, JoystickPosition(12f, -4f))
        JoystickSizeStore.saveStyle(ctx, "Hero", "h", 1, true, JoystickStyle.RADAR)
        assertEquals(1.5f, JoystickSizeStore.loadSize(ctx, "Hero", "h", 1, true), 0f)
        assertEquals(JoystickPosition(12f, -4f), JoystickSizeStore.loadPosition(ctx, "Hero", "h", 1, true))
        assertEquals(JoystickStyle.RADAR, JoystickSizeStore.loadStyle(ctx, "Hero", "h", 1, true))
        // The right side (false) was never saved, so it loads CLASSIC.
        assertEquals(JoystickStyle.CLASSIC, JoystickSizeStore.loadStyle(ctx, "Hero", "h", 1, false))

        // These keys join side, name, host and number, as in joystick_position_left_Hero_h_1. Bad
        // text resets the position and style to their defaults.
        put("joystick_position_left_Hero_h_1", "garbage", "bravitix_prefs")
        put("joystick_style_left_Hero_h_1", "NOPE", "bravitix_prefs")
        assertEquals(JoystickPosition(), JoystickSizeStore.loadPosition(ctx, "Hero", "h", 1, true))
        assertEquals(JoystickStyle.CLASSIC, JoystickSizeStore.loadStyle(ctx, "Hero", "h", 1, true))
    }

    private fun withSessions(vararg names: String, block: (List<GameSession>) -> Unit) {
        val sessions = names.map { GameSession(it, "pw-$it", "127.0.0.1", 4000, "Mud") }
        // Sessions are destroyed in `finally`, so they are released even when an assertion fails.
        try { block(sessions) } finally { sessions.forEach { it.destroy() } }
    }

    @Test
    fun savedSessionsSkipAnonymousOnesAndKeepTheActiveSessionActive() = withSessions("Anonymous_1_0", "Hero", "Alt") {
        // Active index 1 is "Hero" in the input. After the anonymous session is skipped, Hero is
        // saved at index 0, and `active` must point there.
        SessionPersistenceStore.save(ctx, it, 1)
        val (saved, active) = SessionPersistenceStore.load(ctx)
        assertEquals(listOf("Hero", "Alt"), saved.map { s -> s.name })
        assertEquals(SessionPersistenceStore.SavedSession("Hero", "pw-Hero", "127.0.0.1", 4000, "Mud"), saved[0])
        assertEquals("Hero", saved[active].name)
    }

    @Test
    fun savedSessionsDropOnlyTheBadEntryAndBadJsonGivesNothing() {
        // "B" has no password and is dropped alone. "A" keeps port 5 and takes the `SavedSession`
        // defaults for its other fields.
        put("sessions_list", """[{"name":"A","password":"p","port":5},{"name":"B"}]""")
        assertEquals(listOf(SessionPersistenceStore.SavedSession("A", "p", port = 5)),
            SessionPersistenceStore.load(ctx).first)
        put("sessions_list", "[oops")
        // Unparseable JSON gives an empty list and -1 as the active index.
        assertEquals(Pair(emptyList<SessionPersistenceStore.SavedSession>(), -1), SessionPersistenceStore.load(ctx))
    }

    @Test
    fun featuresAreAllOnUntilSavedThenKeepTheSavedSetEvenEmpty() {
        assertEquals(GameFeature.values().toSet(), FeatureStore.load(ctx, "Hero", "h", 1))
        FeatureStore.save(ctx, "Hero", "h", 1, setOf(GameFeature.VITALS))
        assertEquals(setOf(GameFeature.VITALS), FeatureStore.load(ctx, "Hero", "h", 1))
        // An empty saved set stays empty; it does not fall back to all features.
        FeatureStore.save(ctx, "Hero", "h", 1, emptySet())
        assertEquals(emptySet<GameFeature>(), FeatureStore.load(ctx, "Hero", "h", 1))
    }
}
