/*
 * Opens each tools tab through openToolsTab on a live session and checks what it shows and
 * changes: channel logs and unread counts, custom channel input checks and storage, popup and
 * notify flags, feature switches, the auto wish, and MSDP-set values. The main looper is paused,
 * so each UI step is followed by idle or waitUntil to run the work that was posted. setUp gives
 * every test a fresh server, activity and session, and tearDown clears the shared SessionManager
 * before stopping the server.
 */
package com.bravitix.client

import android.app.AlertDialog
import android.app.Notification
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravitix.stubs.StandInMud
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The chat, channels, features, stats, room and affects tabs, through the real dialog against the stand-in MUD. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class InfoTabsTest {
    /**
     * A new test instance, and so a new server, is made for each test.
     */
    private val mud = StandInMud(0).apply { start() }
    private lateinit var session: GameSession
    private lateinit var activity: GameActivity

    /**
     * Notifications are prepared before startGame, so the session can post from its first line.
     */
    @Before fun setUp() {
        NotificationManager.init(RuntimeEnvironment.getApplication())
        activity = startGame(mud).get()
        session = activity.activeSession!!
    }

    @After fun tearDown() {
        SessionManager.clear()
        mud.stop()
    }

    /**
     * A chat line and a tell arrive. Chat sits at spinner position 1 and Tell is labelled "(1)"
     * until it is picked. Picking Tell removes the count from its label and records 1 line as
     * seen.
     */
    @Test fun chatLineShowsInTheChatTabAndItsUnreadCountClearsWhenRead() {
        activity.submitCommand("chat hello there")
        activity.submitCommand("tell psst")
        waitUntil { session.channelLogs["Chat"]!!.size == 1 && session.channelLogs["Tell"]!!.size == 1 }
        val content = tab(R.id.tab_chat)
        val spinner = content.all<Spinner>().single()
        // Tell's position comes from the default channel list instead of a fixed number.
        val tell = ChannelDetector.DEFAULT_CHANNEL_NAMES.indexOf("Tell")
        // It opens on the first channel with unread lines, which is read then.
        assertTrue(texts(content).any { it.endsWith("[CHAT: Hero] hello there") })
        assertEquals(listOf("Chat", "Tell (1)"), listOf(spinner.adapter.getItem(1), spinner.adapter.getItem(tell)))
        spinner.setSelection(tell)
        idle()
        assertEquals("Tell", spinner.adapter.getItem(tell))
        // channelSeen counts the read lines of a channel: 1 here, matching the single tell.
        assertEquals(1, session.channelSeen["Tell"])
        assertTrue(texts(content).any { it.endsWith("Stand-in tells you, 'psst'") })
    }

    /**
     * The order matters. A bad regex is refused, Guild is added, then a duplicate Guild and an
     * empty name are refused, so only one Guild is stored. An edit then refuses "(" and accepts a
     * new pattern, and delete clears the channel, its log and its stored entry.
     */
    @Test fun customChannelIsAddedEditedAndDeletedAndBadEntriesAreRefused() {
        val content = tab(R.id.tab_popup)
        // "([bad" leaves both "(" and "[" unclosed, so it does not compile as a regex.
        addChannel(content, "Guild", "([bad")
        assertEquals("Invalid regex", ShadowToast.getTextOfLatestToast())
        addChannel(content, "Guild", "^You typed: guild")
        addChannel(content, "Guild", "x")
        assertEquals("A channel named Guild already exists", ShadowToast.getTextOfLatestToast())
        addChannel(content, "", "x")
        assertEquals("Name and regex are required", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Guild"), ChannelStore.load(activity, "Hero", session.persistenceKeySuffix()).map { it.name })
        activity.submitCommand("guild hi")
        // The echoed "You typed: guild hi" matches "^You typed: guild", so the custom_Guild log
        // gets its first line.
        waitUntil { session.channelLogs["custom_Guild"]?.size == 1 }

        // save with one text fills only the first field of the edit dialog; the regex refusal that
        // follows shows that field is the pattern.
        row(content).findViewById<Button>(R.id.btn_edit).performClick()
        save("(")
        assertEquals("Invalid regex", ShadowToast.getTextOfLatestToast())
        save("^You typed: clan")
        activity.submitCommand("clan hi")
        // "You typed: clan hi" now matches, and the log grows to 2, keeping the line from before
        // the edit.
        waitUntil { session.channelLogs["custom_Guild"]?.size == 2 }
        row(content).findViewById<Button>(R.id.btn_delete).performClick()
        assertTrue(session.customChannels.isEmpty() && "custom_Guild" !in session.channelLogs)
        assertTrue(ChannelStore.load(activity, "Hero", session.persistenceKeySuffix()).isEmpty())
    }

    /**
     * Chat starts with neither popup nor notify, so "chat one" shows nothing. Ticking both boxes
     * in its row adds Chat to notifChannels next to Tell, and "chat two" then makes one popup and
     * a notification ending in "two".
     */
    @Test fun popupAndNotifyCheckboxesDecideWhatAChatLineDoes() {
        val notifications = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        fun chatNotified() = notifications.allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TEXT)?.endsWith("two") == true
        }
        val popups = activity.findViewById<ViewGroup>(R.id.popup_container)
        activity.submitCommand("chat one")
        waitUntil { session.channelLogs["Chat"]!!.size == 1 }
        // Runs any popup work that was posted, so the zero count is not just work still waiting.
        idle()
        assertEquals(0, popups.childCount)
        val content = tab(R.id.tab_popup)
        // The row is found through the parent of its "Chat" label, so every CheckBox in that row
        // is toggled.
        val chatRow = content.all<TextView>().first { it.text.toString() == "Chat" }.parent as View
        chatRow.all<CheckBox>().forEach { it.performClick() }
        assertEquals(setOf("Tell", "Chat"), session.notifChannels)
        activity.submitCommand("chat two")
        waitUntil { popups.childCount == 1 && chatNotified() }
        assertTrue(texts(popups).single().endsWith("two"))
    }

    /**
     * Turning Vitals off hides vitals_bar at once and stores the remaining COMBO and OPPONENT_BAR
     * for this character, host and port. Choosing ZENNI then makes the session send "wish zenni"
     * once HAS_ALL_DRAGONBALLS is 1.
     */
    @Test fun featureSwitchedOffHidesItsBarAndTheAutoWishIsMade() {
        val content = tab(R.id.tab_features)
        val vitals = activity.findViewById<View>(R.id.vitals_bar)
        assertEquals(View.VISIBLE, vitals.visibility)
        content.all<Switch>().first { it.text == "Vitals" }.performClick()
        assertEquals(View.GONE, vitals.visibility)
        assertEquals(setOf(GameFeature.COMBO, GameFeature.OPPONENT_BAR), FeatureStore.load(activity, "Hero", "127.0.0.1", mud.port))

        // The spinner position is the enum ordinal, so ZENNI.ordinal selects ZENNI.
        content.all<Spinner>().single().setSelection(DragonballWish.ZENNI.ordinal)
        idle()
        assertEquals(DragonballWish.ZENNI, session.autoWishSelection)
        activity.submitCommand("set HAS_ALL_DRAGONBALLS 1")
        waitUntil { "wish zenni" in mud.received }
    }

    /**
     * "Haste, Bless,  ,Barrier" must come out as Haste, Bless and Barrier under the "Affects"
     * heading, with the blank entry dropped. The wait is on AFFECTS because it is sent last.
     */
    @Test fun statsRoomAndAffectsShowTheValuesTheMudSet() {
        for (cmd in listOf("set STR 12", "set ROOM_NAME Lookout Tower", "set AFFECTS Haste, Bless,  ,Barrier"))
            activity.submitCommand(cmd)
        waitUntil { session.msdp["AFFECTS"]?.startsWith("Haste") == true }
        assertTrue("Str: 12 (base 10)" in texts(tab(R.id.tab_stats)))
        assertTrue("Room name: Lookout Tower" in texts(tab(R.id.tab_room)))
        assertEquals(listOf("Affects", "Haste", "Bless", "Barrier"), texts(tab(R.id.tab_affects)))
    }

    private fun tab(id: Int) = activity.openToolsTab(id)

    /**
     * The dialog opened by "Add channel" takes the name in its first field and the regex in its
     * second.
     */
    private fun addChannel(content: View, name: String, regex: String) {
        content.all<Button>().first { it.text == "Add channel" }.performClick()
        save(name, regex)
    }

    /** Types [texts] into the latest dialog's fields and clicks its Save button; a refusal leaves it open. */
    private fun save(vararg texts: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip pairs fields with texts in order and stops at the shorter list, so fields without a
        // text keep what they had.
        dialog.window!!.decorView.all<EditText>().zip(texts).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The list is laid out first so it creates a holder for position 0, the only channel row in
     * these tests.
     */
    private fun row(content: View): View {
        idle()
        return content.all<RecyclerView>().single().also { it.layOut() }.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** Texts of [root]'s TextViews, its lists laid out first. */
    private fun texts(root: View): List<String> {
        // A RecyclerView creates no item views until it is laid out, so without this its rows'
        // texts would be missing.
        root.all<RecyclerView>().forEach { it.layOut() }
        return root.all<TextView>().map { it.text.toString() }
    }

    /**
     * Advances the paused main looper by 50 ms and runs the tasks that fall due.
     */
    private fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    /**
     * If idleUntil gives up, check throws with the lines the server received, showing what got
     * through.
     */
    private fun waitUntil(cond: () -> Boolean) = check(idleUntil(cond = cond)) { "the MUD received ${mud.received}" }
}
