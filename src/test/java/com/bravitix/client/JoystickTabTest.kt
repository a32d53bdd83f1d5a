package com.bravitix.client

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.bravitix.client.JoystickSizeStore.JoystickPosition
import com.bravitix.client.JoystickSizeStore.JoystickStyle
import com.bravitix.stubs.StandInMud
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLooper

/** The joystick tab of the tools dialog, driven through the real dialog against the stand-in MUD. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class JoystickTabTest {
    /**
     * Port 0 lets the system choose a free port. That port is read back through mud.port as part
     * of every storage key.
     */
    private val mud = StandInMud(0).apply { start() }
    private val app = org.robolectric.RuntimeEnvironment.getApplication()
    private lateinit var activity: GameActivity
    private lateinit var content: FrameLayout

    /**
     * Clearing SessionManager means the next test does not start with this test's session still
     * open.
     */
    @After fun tearDown() {
        SessionManager.clear()
        mud.stop()
    }

    /**
     * Values saved before this call are picked up when the tab opens, so tests that need stored
     * values save them first.
     */
    private fun open() {
        activity = startGame(mud, "Piccolo").get()
        content = activity.openToolsTab(R.id.tab_joystick)
    }

    /**
     * Runs the main-looper tasks that fall due within the next ms milliseconds.
     */
    private fun idle(ms: Long = 50) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private inline fun <reified T : View> all(v: View = content) = v.all<T>()

    /**
     * Takes the first button with this label inside v, so scoping v to a row keeps a "+" from
     * matching another row's "+". Throws if there is no such button.
     */
    private fun button(label: String, v: View = content) = all<Button>(v).first { it.text == label }.also { it.performClick(); idle() }
    private fun field(hint: String) = all<EditText>().first { it.hint == hint }
    /**
     * A row is the first LinearLayout whose first child is a TextView showing the title.
     */
    private fun row(title: String) = all<LinearLayout>().first { (it.getChildAt(0) as? TextView)?.text == title }
    private fun label(title: String) = (row(title).getChildAt(1) as TextView).text.toString() // title, value, buttons
    /** The seek bar on the line under its row. */
    private fun bar(title: String) = row(title).let { r -> (r.parent as LinearLayout).run { getChildAt(indexOfChild(r) + 1) } as SeekBar }
    /**
     * Fills in the character, host and port of this game, so a loader returns exactly what the tab
     * saved for it.
     */
    private fun <T> stored(load: (String, String, Int) -> T) = load("Piccolo", "127.0.0.1", mud.port)

    @Test fun namedPointIsSavedShownOnTheWheelAndSentWhenTouched() {
        open()
        button("3")
        // Button "3" selects point 3, and the Point spinner shows it at the zero-based position 2.
        assertEquals(2, all<Spinner>(row("Point")).single().selectedItemPosition)
        all<Switch>().single().isChecked = true
        field("Name").setText("Kick")
        field("Command").setText("kick")
        val wheel = activity.joystickLeft
        assertEquals(JoystickPoint(3, "Kick", "kick"), wheel.config.points[2])
        assertTrue(all<Button>().any { it.text == "Kick" })
        // Straight after editing, the stored command is still empty. The save only lands after the
        // 600 ms idle below.
        assertEquals("", stored { c, h, p -> JoystickStore.loadPair(app, c, h, p) }.left.points[2].command)
        idle(600)
        val saved = stored { c, h, p -> JoystickStore.loadPair(app, c, h, p) }.left
        assertTrue(saved.enabled)
        assertEquals("kick", saved.points[2].command)

        // The wheel is measured and laid out at 600 by 600 px so that centerX, centerY and
        // wheelRadius hold real values before it is touched.
        val spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY)
        wheel.measure(spec, spec)
        wheel.layout(0, 0, 600, 600)
        val x = wheel.centerX + wheel.wheelRadius // segment 3 lies to the right of the centre
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, wheel.centerY, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, wheel.centerY, 0))
        assertTrue(mud.awaitLine({ it == "kick" }, 3000) != null)
    }

    @Test fun selectorShowsTheOtherWheelAndItsStyleIsKept() {
        // The right wheel is enabled, and only point 1 has a name and a command. The left wheel
        // keeps its defaults.
        val right = JoystickConfig(true, (1..8).map { JoystickPoint(it, if (it == 1) "Beam" else "", if (it == 1) "beam" else "") })
        JoystickStore.savePair(app, "Piccolo", "127.0.0.1", mud.port, JoystickPair(JoystickConfig(), right))
        // false saves to the right wheel, as the checks on joystickRight further down show.
        JoystickSizeStore.saveStyle(app, "Piccolo", "127.0.0.1", mud.port, false, JoystickStyle.RADAR)
        JoystickSizeStore.saveSize(app, "Piccolo", "127.0.0.1", mud.port, false, 1.5f)
        open()
        // The tab opens on the left wheel, which has no name and is switched off.
        assertEquals("", field("Name").text.toString())
        assertFalse(all<Switch>().single().isChecked)
        button("Right Joystick")
        assertEquals("Beam", field("Name").text.toString())
        assertEquals("beam", field("Command").text.toString())
        assertTrue(all<Switch>().single().isChecked)
        assertTrue(all<Button>().any { it.text == "Beam" })
        val style = all<Spinner>(row("Style")).single()
        assertEquals(JoystickStyle.RADAR.ordinal, style.selectedItemPosition)
        // A stored size of 1.5 is shown as "150%".
        assertEquals("150%", label("Size"))

        style.setSelection(JoystickStyle.WARP_GATE.ordinal)
        idle()
        assertEquals(JoystickStyle.WARP_GATE, stored { c, h, p -> JoystickSizeStore.loadStyle(app, c, h, p, false) })
        assertEquals(JoystickStyle.WARP_GATE, activity.joystickRight.joystickStyle)
        // The left wheel's style is still CLASSIC, so changing the right wheel's style leaves the
        // left one alone.
        assertEquals(JoystickStyle.CLASSIC, stored { c, h, p -> JoystickSizeStore.loadStyle(app, c, h, p, true) })
    }

    @Test fun sizeAndOffsetButtonsSaveAndApplyWithinRange() {
        // The left wheel starts at offset (30, −40), so the offset steps below have a known
        // starting point.
        JoystickSizeStore.savePosition(app, "Piccolo", "127.0.0.1", mud.port, true, JoystickPosition(30f, -40f))
        open()
        val size = { stored { c, h, p -> JoystickSizeStore.loadSize(app, c, h, p, true) } }
        button("+", row("Size"))
        // One "+" step takes the size from 1.0 to 1.1.
        assertEquals(1.1f, size(), 0.001f)
        assertEquals("110%", label("Size"))
        val bar = bar("Size")
        // Setting progress in code does not count as a user change, so the listener is called by
        // hand with fromUser true.
        bar.progress = 50
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 50, true)
        button("−", row("Size"))
        // After the bar change and one "−" step, both the store and the left wheel must hold 0.5.
        assertEquals(0.5f, size(), 0.001f)
        assertEquals(0.5f, activity.joystickLeft.sizeMultiplier, 0.001f)
        button("100%", row("Size"))
        assertEquals(1f, size(), 0.001f)
        assertEquals("100%", label("Size"))

        val pos = { stored { c, h, p -> JoystickSizeStore.loadPosition(app, c, h, p, true) } }
        button("+", row("Offset Y"))
        // "+" on Offset Y moves y from −40 to −30 and leaves x unchanged.
        assertEquals(JoystickPosition(30f, -30f), pos())
        button("Centre", row("Offset X"))
        // Centre on Offset X sets x to 0 and keeps y at −30.
        assertEquals(JoystickPosition(0f, -30f), pos())
        assertEquals(0f, activity.joystickLeft.positionOffsetX)
        assertEquals("0", label("Offset X"))
        // An offset of 0 sits at progress 200.
        assertEquals(200, bar("Offset X").progress)
    }

    @Config(qualifiers = "xxhdpi") // a 1080 px wide phone
    @Test fun aTapOnEachSeekBarAtPhoneWidthMovesItThereAndTheWheelFollows() {
        open()
        // The content gets an exact 1080 px width and whatever height it needs, then a layout, so
        // each bar has a real width and padding.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        content.layout(0, 0, 1080, content.measuredHeight)
        fun tap(title: String, fraction: Float) {
            val bar = bar(title)
            // A bar this wide lets each tap fraction land clearly on its own value.
            assertTrue(bar.width > 900)
            // Maps the fraction onto the track between the paddings, so 0.5 is the middle of the
            // track.
            val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        }
        val wheel = activity.joystickLeft
        tap("Size", 0.5f)
        // A tap at the middle of the Size bar gives 1.25, both stored and on the wheel.
        assertEquals(1.25f, stored { c, h, p -> JoystickSizeStore.loadSize(app, c, h, p, true) }, 0.001f)
        assertEquals(1.25f, wheel.sizeMultiplier, 0.001f)
        tap("Opacity", 0.3f)
        assertEquals(0.3f, stored { c, h, p -> JoystickSizeStore.loadOpacity(app, c, h, p, true) }, 0.001f)
        assertEquals(0.3f, wheel.opacity, 0.001f)
        tap("Offset X", 0.75f)
        tap("Offset Y", 0.25f)
        // Taps at 0.75 and 0.25 give offsets of +100 and −100, matching centre at progress 200.
        assertEquals(JoystickPosition(100f, -100f), stored { c, h, p -> JoystickSizeStore.loadPosition(app, c, h, p, true) })
        assertEquals(100f, wheel.positionOffsetX)
        assertEquals(-100f, wheel.positionOffsetY)
        assertEquals("100", label("Offset X"))
    }
}
