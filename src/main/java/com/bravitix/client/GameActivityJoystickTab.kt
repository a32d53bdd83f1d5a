/*
 * Builds the joystick tab of the tools dialog and handles its edits. buildJoystickTab keeps the
 * tab's shared state in Ref cells: the chosen side, the loaded JoystickPair, the segment buttons,
 * the pending save and a suppress flag. The selector, spinner and text-watcher objects are all
 * built on these same cells. A side change goes through selectJoystick, which relabels the segment
 * buttons, replays the point selection and rebuilds the wheel section for that side. A name or
 * command edit goes through buildJoystickTabSchedulePointSave, which applies it at once and saves
 * it after a delay. The −, +, reset and centre functions move a bar with stepTo and then hand the
 * new value to that bar's listener type.
 */
package com.bravitix.client

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

// The joystick tab of the tools dialog: the point editor shared by both wheels, and a wheel
// section (enable switch, style, font size, size, opacity and offsets) rebuilt for the side the
// selector picks, as the seek-bar and spinner listeners are bound to one side.

private const val POINT_SAVE_DELAY_MS = 500L
/**
 * The thirteen sizes the font spinner offers, 16 to 40 in steps of 2; a spinner position indexes
 * this list.
 */
private val FONT_SIZES = (16..40 step 2).toList()

/**
 * Gives the live wheel of a side. The callers set its config directly, so a change shows on screen
 * before any save runs.
 */
private fun wheelOf(activity: GameActivity, isLeft: Boolean) =
    if (isLeft) activity.joystickLeft else activity.joystickRight

/**
 * An empty name falls back to the 1-based slot number, so an unnamed point at index 2 is labelled
 * "3".
 */
private fun segmentLabel(index: Int, point: JoystickPoint) = point.name.ifEmpty { "${index + 1}" }

/**
 * Adds the row to the receiver before returning it, so callers only append their controls. The
 * 72dp minimum title width lines up the controls of stacked rows.
 */
private fun LinearLayout.labelledRow(title: String, dp: Float): LinearLayout {
    val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    row.addView(TextView(context).apply { text = title; minWidth = (72 * dp).toInt() })
    addView(row)
    return row
}

/**
 * Clearing both minimum widths lets short labels such as "−" and "+" shrink to their text, so
 * several fit beside a label.
 */
private fun smallButton(activity: GameActivity, label: String, listener: View.OnClickListener) =
    Button(activity).apply {
        text = label
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        setOnClickListener(listener)
    }

/**
 * Assembles the tab in display order: selector row, wheel section, point editor, segment grid,
 * diagram. The pair is loaded once per build, keyed by character name, host and port, and every
 * later change replaces it in the Ref that all the listeners share.
 */
fun GameActivity.Companion.buildJoystickTab(activity: GameActivity, session: GameSession, content: FrameLayout, dp: Float) {
    val root = infoColumn(activity, dp)
    content.addView(ScrollView(activity).apply { addView(root) })

    // Holds "left" or "right". It starts at "left" to match the click on the left selector at the
    // end of the build.
    val currentJoystick = Ref.ObjectRef<String>().apply { element = "left" }
    val pair = Ref.ObjectRef<JoystickPair>().apply {
        element = JoystickStore.loadPair(activity, session.charName, session.host, session.port)
    }
    // Starts empty because the text watchers are built before the buttons exist; they read the
    // list through this Ref once it is filled.
    val segmentButtons = Ref.ObjectRef<List<Button>>().apply { element = emptyList() }
    // The latest scheduled save runnable, or null when none is waiting. A save runs only while it
    // is still the one held here.
    val pendingSave = Ref.ObjectRef<Runnable?>()
    // A flag shared by the point-selection listener and both text watchers.
    val suppressWatchers = Ref.BooleanRef()

    val selectorRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    // Entry 0 labels the left selector and entry 1 the right, so the array needs at least two
    // entries.
    val names = activity.resources.getStringArray(R.array.joystick_selectors)
    val leftButton = Button(activity).apply { text = names[0]; isAllCaps = false }
    val rightButton = Button(activity).apply { text = names[1]; isAllCaps = false }
    // Width 0 with weight 1 gives each selector an equal half of the row; -2 is wrap-content
    // height.
    listOf(leftButton, rightButton).forEach { selectorRow.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
    root.addView(selectorRow)

    // Sits above the point editor. It is emptied and rebuilt on every selector click.
    val wheelSection = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    root.addView(wheelSection)

    val pointSpinner = Spinner(activity)
    // The spinner position doubles as the index into the chosen side's points list.
    pointSpinner.adapter = ArrayAdapter.createFromResource(activity, R.array.joystick_points, android.R.layout.simple_spinner_item)
        .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    root.labelledRow("Point", dp).addView(pointSpinner, LinearLayout.LayoutParams(0, -2, 1f))
    val nameInput = EditText(activity).apply { hint = "Name"; isSingleLine = true }
    val commandInput = EditText(activity).apply { hint = "Command"; isSingleLine = true }
    root.addView(nameInput)
    root.addView(commandInput)
    // The selection listener reads the chosen side and the pair through the same Refs as the
    // watchers, so it follows later side changes without being rebuilt.
    pointSpinner.onItemSelectedListener =
        JoystickPointSelectedListener(currentJoystick, pair, suppressWatchers, nameInput, commandInput)
    nameInput.addTextChangedListener(JoystickNameWatcher(suppressWatchers, currentJoystick, pair, pointSpinner,
        segmentButtons, pendingSave, activity, session))
    commandInput.addTextChangedListener(JoystickCommandWatcher(suppressWatchers, currentJoystick, pair, pointSpinner,
        segmentButtons, pendingSave, activity, session))

    // The segment buttons sit as the segments do on the wheel: point 1 at the top, clockwise.
    val buttons = (0 until 8).map { i ->
        Button(activity).apply { isAllCaps = false; setOnClickListener { pointSpinner.setSelection(i) } }
    }
    // Filling the shared Ref here makes the buttons visible to the watchers built above.
    segmentButtons.element = buttons
    // A 3×3 grid of button indices with -1 as the empty centre. The top row shows points 8, 1, 2,
    // the middle 7, blank, 3, and the bottom 6, 5, 4.
    listOf(listOf(7, 0, 1), listOf(6, -1, 2), listOf(5, 4, 3)).forEach { cells ->
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // A blank View fills the centre cell so all three columns keep an equal weighted width.
        cells.forEach { i -> row.addView(if (i < 0) View(activity) else buttons[i], LinearLayout.LayoutParams(0, -2, 1f)) }
        root.addView(row)
    }
    // Full width (-1) and a fixed 160dp height; adjustViewBounds keeps the image's aspect ratio.
    root.addView(ImageView(activity).apply { setImageResource(R.drawable.joystick_wheel_diagram); adjustViewBounds = true },
        LinearLayout.LayoutParams(-1, (160 * dp).toInt()))

    // Both selectors get the same kind of listener. Which side was chosen is decided from the
    // clicked view.
    listOf(leftButton, rightButton).forEach {
        it.setOnClickListener(JoystickSelectorListener(currentJoystick, leftButton, activity, rightButton,
            wheelSection, session, pair, dp, segmentButtons, pointSpinner))
    }
    // Runs only after every listener is attached. It performs the first selection: labels the
    // segment buttons, fills the name and command fields, and builds the left wheel section, which
    // would otherwise stay empty.
    leftButton.performClick()
}

/** Selector click: shows the clicked side's points and rebuilds the wheel section for it. */
@Suppress("UNCHECKED_CAST")
fun GameActivity.Companion.selectJoystick(
    currentJoystickRef: Ref.ObjectRef<*>, leftButton: Button, activity: GameActivity, rightButton: Button,
    wheelSection: LinearLayout, session: GameSession, pairRef: Ref.ObjectRef<*>, dp: Float,
    segmentButtonsRef: Ref.ObjectRef<*>, pointSpinner: Spinner, view: View
) {
    // An identity check on the view, so any view other than the left button selects the right
    // side.
    val isLeft = view === leftButton
    (currentJoystickRef as Ref.ObjectRef<String>).element = if (isLeft) "left" else "right"
    // Both the selected state and a 50% alpha on the other button mark the active side.
    leftButton.isSelected = isLeft
    rightButton.isSelected = !isLeft
    leftButton.alpha = if (isLeft) 1f else 0.5f
    rightButton.alpha = if (isLeft) 0.5f else 1f
    val pair = pairRef as Ref.ObjectRef<JoystickPair>
    // A side with fewer than eight points leaves the remaining buttons labelled with their 1-based
    // number.
    val points = (if (isLeft) pair.element.left else pair.element.right).points
    (segmentButtonsRef as Ref.ObjectRef<List<Button>>).element.forEachIndexed { i, b ->
        b.text = points.getOrNull(i)?.let { segmentLabel(i, it) } ?: "${i + 1}"
    }
    // Refills the name and command fields from the newly chosen side.
    pointSpinner.onItemSelectedListener?.onItemSelected(pointSpinner, pointSpinner.selectedView,
        pointSpinner.selectedItemPosition, pointSpinner.selectedItemId)
    // Dropping the old views also drops their listeners, which are bound to the previous side's
    // isLeft.
    wheelSection.removeAllViews()
    // Passes the pair Ref rather than its value, so the section's listeners always see the latest
    // pair.
    buildJoystickWheelSection(activity, session, wheelSection, dp, isLeft, pair)
}

/**
 * Each control starts from the stored value for this side, keyed by character name, host and port.
 * Its listener is bound to this side.
 */
private fun buildJoystickWheelSection(activity: GameActivity, session: GameSession, section: LinearLayout, dp: Float,
                                      isLeft: Boolean, pair: Ref.ObjectRef<JoystickPair>) {
    val c = session.charName
    val h = session.host
    val p = session.port

    section.addView(Switch(activity).apply {
        text = "Enabled"
        // The switch starts from the pair in memory; the other controls start from
        // JoystickSizeStore.
        isChecked = (if (isLeft) pair.element.left else pair.element.right).enabled
        setOnCheckedChangeListener { _, checked ->
            val cfg = (if (isLeft) pair.element.left else pair.element.right).copy(enabled = checked)
            pair.element = if (isLeft) pair.element.copy(left = cfg) else pair.element.copy(right = cfg)
            // The toggle is applied to the live wheel and saved straight away, without the delay
            // used for point edits.
            wheelOf(activity, isLeft).config = cfg
            JoystickStore.savePair(activity, c, h, p, pair.element)
        }
    })

    // The spinner lists the styles in enum order, so a spinner position maps back through this
    // same list.
    val styles = JoystickSizeStore.JoystickStyle.values().toList()
    val styleSpinner = Spinner(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,
            styles.map { displayName(it.name) })
        setSelection(styles.indexOf(JoystickSizeStore.loadStyle(activity, c, h, p, isLeft)))
        onItemSelectedListener = StyleSelectedListener(styles, activity, session, isLeft)
    }
    section.labelledRow("Style", dp).addView(styleSpinner, LinearLayout.LayoutParams(0, -2, 1f))

    val fontSize = JoystickSizeStore.loadFontSize(activity, c, h, p, isLeft)
    val fontSpinner = Spinner(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, FONT_SIZES.map { "$it" })
        // Picks the entry nearest the stored size. A stored 23 is 1 away from both 22 and 24;
        // minBy keeps the first minimum, so 22 (index 3) is selected.
        setSelection(FONT_SIZES.indices.minBy { abs(FONT_SIZES[it] - fontSize) })
        onItemSelectedListener = FontSizeSelectedListener(FONT_SIZES, activity, session, isLeft)
    }
    section.labelledRow("Font size", dp).addView(fontSpinner, LinearLayout.LayoutParams(0, -2, 1f))

    // listener receives the value label, and each button factory receives the bar and the label,
    // so both can move the bar and rewrite the text.
    fun seekRow(title: String, range: IntRange, progress: Int, value: String,
                listener: (TextView) -> SeekBar.OnSeekBarChangeListener,
                vararg buttons: Pair<String, (SeekBar, TextView) -> View.OnClickListener>) {
        val row = section.labelledRow(title, dp)
        val label = TextView(activity).apply { text = value; minWidth = (44 * dp).toInt() }
        val bar = SeekBar(activity).apply {
            min = range.first
            max = range.last
            // `this.` is needed because the parameter shadows the property. The progress is set
            // after min and max so the new range applies, and before the listener is attached.
            this.progress = progress
            setOnSeekBarChangeListener(listener(label))
        }
        row.addView(label)
        buttons.forEach { (text, make) -> row.addView(smallButton(activity, text, make(bar, label))) }
        // The bar gets a line of its own, the dialog's full width, under its title and buttons.
        section.addView(bar, LinearLayout.LayoutParams(-1, -2))
    }

    // Size is stored as a fraction and shown in percent on a 50..200 bar; a stored 1.25 gives
    // progress 125 and the label "125%".
    val size = JoystickSizeStore.loadSize(activity, c, h, p, isLeft)
    seekRow("Size", 50..200, (size * 100).roundToInt(), "${(size * 100).toInt()}%",
        { JoystickSizeSeekBarListener(activity, session, isLeft, it) },
        "−" to { b, t -> JoystickSizeDownListener(b, t, activity, session, isLeft) },
        "+" to { b, t -> JoystickSizeUpListener(b, t, activity, session, isLeft) },
        "100%" to { b, t -> JoystickSizeResetListener(b, activity, session, isLeft, t) })

    // Opacity is stored as a fraction and mapped to 0..100; a stored 0.8 gives progress and label
    // 80.
    val opacity = (JoystickSizeStore.loadOpacity(activity, c, h, p, isLeft) * 100).roundToInt()
    seekRow("Opacity", 0..100, opacity, "$opacity%",
        { JoystickOpacityListener(activity, session, isLeft, it) },
        "−" to { b, t -> JoystickOpacityDownListener(activity, session, isLeft, b, t) },
        "+" to { b, t -> JoystickOpacityUpListener(activity, session, isLeft, b, t) })

    // Loaded once for both offset rows. Offsets map onto the bar shifted by 200, so -200..200
    // becomes 0..400; an offset of -35 starts the bar at 165.
    val pos = JoystickSizeStore.loadPosition(activity, c, h, p, isLeft)
    seekRow("Offset X", 0..400, pos.offsetX.toInt() + 200, "${pos.offsetX.toInt()}",
        { JoystickOffsetXListener(activity, session, isLeft, it) },
        "−" to { b, t -> JoystickOffsetXDownListener(b, activity, session, isLeft, t) },
        "+" to { b, t -> JoystickOffsetXUpListener(b, activity, session, isLeft, t) },
        "Centre" to { b, t -> JoystickOffsetXCentreListener(pos, activity, session, isLeft, b, t) })
    seekRow("Offset Y", 0..400, pos.offsetY.toInt() + 200, "${pos.offsetY.toInt()}",
        { JoystickOffsetYListener(activity, session, isLeft, it) },
        "−" to { b, t -> JoystickOffsetYDownListener(b, activity, session, isLeft, t) },
        "+" to { b, t -> JoystickOffsetYUpListener(b, activity, session, isLeft, t) },
        "Centre" to { b, t -> JoystickOffsetYCentreListener(pos, activity, session, isLeft, b, t) })
}

/**
 * A name or command edit of the selected point: the pair, the wheel and the segment button change
 * at once; the pair is saved after a short pause, a newer edit replacing the pending save.
 */
fun GameActivity.Companion.buildJoystickTabSchedulePointSave(
    currentJoystick: Ref.ObjectRef<String>, pair: Ref.ObjectRef<JoystickPair>, spinner: Spinner,
    segmentButtons: Ref.ObjectRef<List<Button>>, pendingSave: Ref.ObjectRef<Runnable?>,
    activity: GameActivity, session: GameSession, field: String, value: String
) {
    // Any value other than "left" counts as the right side.
    val isLeft = currentJoystick.element == "left"
    // The spinner position is taken as the point index on the chosen side.
    val index = spinner.selectedItemPosition
    val cfg = if (isLeft) pair.element.left else pair.element.right
    // A position past the side's stored points changes nothing and schedules no save.
    if (index !in cfg.points.indices) return
    // Any field other than "name" writes the command.
    val point = if (field == "name") cfg.points[index].copy(name = value) else cfg.points[index].copy(command = value)
    // Builds a new points list with one slot replaced and a new config. The pair is replaced,
    // never mutated in place.
    val updated = cfg.copy(points = cfg.points.toMutableList().also { it[index] = point })
    pair.element = if (isLeft) pair.element.copy(left = updated) else pair.element.copy(right = updated)
    // The wheel and the segment button show the edit before the delayed save runs.
    wheelOf(activity, isLeft).config = updated
    // Clearing the name puts the button back to its slot number.
    segmentButtons.element.getOrNull(index)?.text = segmentLabel(index, point)
    // The delay acts as a debounce. With edits at 0 ms and 300 ms, the first runnable fires at 500
    // ms, finds a newer one pending and returns; the second saves at 800 ms.
    val save = object : Runnable {
        override fun run() {
            if (pendingSave.element !== this) return
            pendingSave.element = null
            // Saves pair.element as it is when the runnable runs, so every edit made since it was
            // scheduled is included.
            JoystickStore.savePair(activity, session.charName, session.host, session.port, pair.element)
        }
    }
    pendingSave.element = save
    // Earlier runnables are not removed from the handler; replacing them in pendingSave turns them
    // into no-ops.
    Handler(Looper.getMainLooper()).postDelayed(save, POINT_SAVE_DELAY_MS)
}

// The −/+/reset/centre buttons step the seek bar within its range, then save and apply the value
// through that bar's own listener, as a drag would.

private fun stepTo(seekBar: SeekBar, progress: Int): Int {
    // Clamps to the bar's range. Size at 195 plus 10 becomes 205 and is held at 200; the value
    // read back is the one actually set.
    seekBar.progress = progress.coerceIn(seekBar.min, seekBar.max)
    return seekBar.progress
}

/**
 * Steps ten percent down. A fresh listener for the same side and label then gets the clamped
 * progress with fromUser true.
 */
fun GameActivity.Companion.joystickSizeDown(seekBar: SeekBar, label: TextView, activity: GameActivity, session: GameSession, isLeft: Boolean, view: View) =
    JoystickSizeSeekBarListener(activity, session, isLeft, label)
        .onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress - 10), true)

/**
 * Steps ten percent up, clamped at 200.
 */
fun GameActivity.Companion.joystickSizeUp(seekBar: SeekBar, label: TextView, activity: GameActivity, session: GameSession, isLeft: Boolean, view: View) =
    JoystickSizeSeekBarListener(activity, session, isLeft, label)
        .onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress + 10), true)

/**
 * Progress 100 is a size factor of 100%.
 */
fun GameActivity.Companion.joystickSizeReset(seekBar: SeekBar, activity: GameActivity, session: GameSession, isLeft: Boolean, label: TextView, view: View) =
    JoystickSizeSeekBarListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, 100), true)

/**
 * Steps opacity down ten points, stopping at 0.
 */
fun GameActivity.Companion.joystickOpacityDown(activity: GameActivity, session: GameSession, isLeft: Boolean, seekBar: SeekBar, label: TextView, view: View) =
    JoystickOpacityListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress - 10), true)

/**
 * Steps opacity up ten points, stopping at 100.
 */
fun GameActivity.Companion.joystickOpacityUp(activity: GameActivity, session: GameSession, isLeft: Boolean, seekBar: SeekBar, label: TextView, view: View) =
    JoystickOpacityListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress + 10), true)

/**
 * Because the offset bar is only shifted by 200, ten bar steps move the offset by ten.
 */
fun GameActivity.Companion.joystickOffsetXDown(seekBar: SeekBar, activity: GameActivity, session: GameSession, isLeft: Boolean, label: TextView, view: View) =
    JoystickOffsetXListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress - 10), true)

/**
 * Moves the X offset up by ten, clamped at bar 400, which is an offset of 200.
 */
fun GameActivity.Companion.joystickOffsetXUp(seekBar: SeekBar, activity: GameActivity, session: GameSession, isLeft: Boolean, label: TextView, view: View) =
    JoystickOffsetXListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress + 10), true)

/**
 * Moves the Y offset down by ten, clamped at bar 0, which is an offset of -200.
 */
fun GameActivity.Companion.joystickOffsetYDown(seekBar: SeekBar, activity: GameActivity, session: GameSession, isLeft: Boolean, label: TextView, view: View) =
    JoystickOffsetYListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress - 10), true)

/**
 * Moves the Y offset up by ten, clamped at bar 400.
 */
fun GameActivity.Companion.joystickOffsetYUp(seekBar: SeekBar, activity: GameActivity, session: GameSession, isLeft: Boolean, label: TextView, view: View) =
    JoystickOffsetYListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, seekBar.progress + 10), true)

// The position captured when the tab was built may be stale; the offset listener reloads the
// stored one and changes only its own axis.
fun GameActivity.Companion.joystickOffsetXCentre(position: JoystickSizeStore.JoystickPosition, activity: GameActivity, session: GameSession, isLeft: Boolean, seekBar: SeekBar, label: TextView, view: View) =
    JoystickOffsetXListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, 200), true)

/**
 * Bar 200 is an offset of 0 once the shift of 200 is taken off.
 */
fun GameActivity.Companion.joystickOffsetYCentre(position: JoystickSizeStore.JoystickPosition, activity: GameActivity, session: GameSession, isLeft: Boolean, seekBar: SeekBar, label: TextView, view: View) =
    JoystickOffsetYListener(activity, session, isLeft, label).onProgressChanged(seekBar, stepTo(seekBar, 200), true)
