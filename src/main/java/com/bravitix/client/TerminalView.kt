package com.bravitix.client

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import android.widget.TextView
import android.widget.Toast
import com.termux.terminal.TerminalBuffer
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TextStyle
import com.termux.terminal.WcWidth
import java.lang.Character

/**
 * Terminal view that draws the screen of a [TerminalEmulator].
 *
 * Wires together:
 *   - [TerminalEmulator] (Termux emulator, com.termux.terminal.*)
 *   - [TerminalBuffer]   (inside the emulator; handles 2D cells + styles)
 *   - WcWidth            (Unicode wcwidth for CJK / emoji column counting)
 *
 * ## Scrollback
 *   GestureDetector + OverScroller map touch scroll gestures to a viewport
 *   offset in the terminal transcript history.
 *
 * ## CJK / wide characters
 *   WcWidth.width(codePoint) → 2 for CJK ideographs / most emoji.
 *   We iterate TerminalRow's char[] (UTF-16), handle surrogate pairs, compute
 *   display width per logical character, and advance the column cursor correctly.
 *   Zero-width characters (e.g. combining marks) are skipped; the column after a
 *   wide character is a placeholder that is not drawn on its own.
 *
 * ## ANSI semantics
 *   - 256-color palette and truecolor
 *   - Bold (brighter color for ANSI 0-7)
 *   - Inverse video (fg/bg swap)
 *   - Underline
 */
class TerminalView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Scrollback viewport offset.
     *
     * - scrollbackOffset is 0 when scrolled to bottom.
     * - positive offsets move earlier into the terminal transcript.
     * - setter clamps to [0, activeTranscriptRows].
     */
    var scrollbackOffset: Int = 0
        set(value) {
            val max = emulator?.screen?.activeTranscriptRows ?: 0
            val clamped = value.coerceIn(0, max)
            if (field != clamped) {
                field = clamped
                // Freeze / unfreeze transcript count.
                if (clamped > 0 && frozenHistorySize == 0) {
                    // Records the transcript size when the viewport first leaves the bottom. Later
                    // growth is measured against it, and drawScreen uses it as the history bound
                    // while scrolled back.
                    frozenHistorySize = max
                } else if (clamped == 0) {
                    // Returning to the bottom clears the freeze, so the next scroll-back records a
                    // fresh size.
                    frozenHistorySize = 0
                }
                invalidate()
                onScrollOffsetChanged?.invoke(clamped)
            }
        }

    /** When scrollbackOffset first goes positive, freeze transcript size here. */
    private var frozenHistorySize = 0

    /** Notifies the listener when the scroll offset changes. */
    var onScrollOffsetChanged: ((offset: Int) -> Unit)? = null

    /** New lines arrived from the emulator; keeps a scrolled-back viewport on the same rows. */
    fun onTerminalLinesAdded() {
        if (scrollbackOffset <= 0) return
        if (frozenHistorySize == 0) return
        val em = emulator ?: return
        val nowHistory = em.screen.activeTranscriptRows
        // The growth since the last freeze is added to the offset. For example, frozen at 100
        // rows, now 103, with an offset of 5, the offset becomes 8, so the same history rows stay
        // on screen while output keeps arriving.
        val added = nowHistory - frozenHistorySize
        if (added > 0) {
            frozenHistorySize = nowHistory
            scrollbackOffset += added
        }
    }

    // ── Font ─────────────────────────────────────────────────────────────────

    private val terminalTypeface: Typeface by lazy {
        try {
            Typeface.createFromAsset(context.assets, "fonts/DejaVuSansMono.ttf")
        } catch (e: Exception) {
            Typeface.MONOSPACE
        }
    }

    // ── Paints ───────────────────────────────────────────────────────────────

    private val fgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Replaced in init by terminalTypeface.
        typeface = Typeface.MONOSPACE
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    // ── Cell geometry ────────────────────────────────────────────────────────

    /** Width of one terminal column in pixels (locked to monospace width of "W"). */
    var cellWidth  = 1f; private set
    /** Height of one terminal row in pixels. */
    var cellHeight = 1f; private set
    var baseline   = 0f; private set

    // ── Emulator ─────────────────────────────────────────────────────────────

    var emulator: TerminalEmulator? = null
        set(value) { field = value; invalidate() }

    /**
     * Lock object guarding the emulator.
     * When set, onDraw() synchronizes on this before reading the emulator.
     * Null means no locking.
     */
    var emulatorLock: Any? = null

    /**
     * Invoked with the column and row count once the view size is known.
     */
    var onSizeKnown: ((cols: Int, rows: Int) -> Unit)? = null

    // ── OverScroller: momentum-tracking scroller for smooth inertial scrolling

    private val overScroller = OverScroller(context)

    // ── Sensitivity: multiplier for touch-to-row conversion
    private val SCROLL_SENSITIVITY = 1.5f
    /** Pixels of a drag not yet turned into a whole row. */
    private var scrollRemainderPx = 0f

    /** Maximum allowed scrollback offset based on terminal emulator state. */
    private val maxScrollbackOffset: Int
        get() = emulator?.screen?.activeTranscriptRows ?: 0

    // ── Scroll gesture ───────────────────────────────────────────────────────
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (isLiveTail || inSelectionMode) return false

            // distanceY is positive when the finger moves up.
            // Dragging down scrolls back in history (increases scrollbackOffset);
            // dragging up returns toward the bottom (decreases the offset).
            // So rowsDelta = distanceY * SENSITIVITY / cellHeight.
            val pxDelta = distanceY * SCROLL_SENSITIVITY + scrollRemainderPx
            // toInt truncates toward zero, and the part of a row left over is carried to the next
            // event, so a slow drag still scrolls. For example, with cellHeight 20, two events with
            // a distanceY of 10 give 15px each: the first moves 0 rows, the second 1.
            val rowsDelta = (pxDelta / cellHeight).toInt()
            scrollRemainderPx = pxDelta - rowsDelta * cellHeight

            if (rowsDelta != 0) {
                // A manual drag stops any running fling so the two do not fight over the offset.
                overScroller.abortAnimation()
                // Subtracted because distanceY is positive when the finger moves up, which should
                // move toward the bottom.
                scrollbackOffset -= rowsDelta
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (isLiveTail || inSelectionMode) return false

            // Link momentum velocity from finger up/down into OverScroller.
            val vel = velocityY * SCROLL_SENSITIVITY / cellHeight
            overScroller.fling(
                0, scrollbackOffset,
                0, vel.toInt(),
                0, 0,
                0, maxScrollbackOffset
            )
            startScrollAnimation()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            if (isLiveTail) return
            val (col, row) = touchToExternalCell(e.x, e.y)
            // A long press anchors the selection at the start of the word under the finger and
            // ends it at the pressed column.
            val startCol = snapToWordStart(col, row)
            inSelectionMode = true
            selStartCol = startCol
            selStartRow = row
            selEndCol   = col
            selEndRow   = row
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            invalidate()
        }
    })

    private var scrollAnimationFrame = 0L
    private val scrollAnimationRunnable = Runnable { animateScroll() }

    private fun animateScroll() {
        if (overScroller.computeScrollOffset()) {
            scrollbackOffset = overScroller.currY
            invalidate()
            // Continue animation in the next frame
            postDelayed(scrollAnimationRunnable, 16)
            // Keeps the flag set while frames are pending, so startScrollAnimation does not post a
            // second loop.
            scrollAnimationFrame = 1L // 1 is just a flag
        } else {
            scrollAnimationFrame = 0L
        }
    }

    private fun startScrollAnimation() {
        if (scrollAnimationFrame == 0L) {
            post(scrollAnimationRunnable)
            scrollAnimationFrame = 1L
        }
    }

    init {
        fgPaint.typeface = terminalTypeface
        setFontSize(9f)
    }

    fun setFontSize(sp: Float) {
        // sp is scaled by scaledDensity. For example, 9sp at 2.0 gives 18px.
        fgPaint.textSize = sp * resources.displayMetrics.scaledDensity
        recalcMetrics()
    }

    private fun recalcMetrics() {
        // Lock cell width to the advance of "W" (widest Latin char in most mono fonts).
        cellWidth  = fgPaint.measureText("W").coerceAtLeast(1f)
        val fm     = fgPaint.fontMetrics
        // fontMetrics.top is negative, so baseline is the distance from the cell top down to the
        // text baseline.
        baseline   = -fm.top
        cellHeight = (fm.bottom - fm.top).coerceAtLeast(1f)
        // The view keeps its size, so onSizeChanged would not run: resize for the new cells here.
        if (width > 0 && height > 0) onSizeChanged(width, height, width, height)
        requestLayout()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size would give no columns, so the resize waits for a real layout.
        if (w == 0 || h == 0) return
        val cols = (w / cellWidth).toInt().coerceAtLeast(1)
        val rows = (h / cellHeight).toInt().coerceAtLeast(1)
        // The emulator is resized, and onSizeKnown fired, only when isLiveTail is false and the
        // viewport is at the bottom. In every other case the emulator keeps its old geometry, and
        // only the render buffers follow the view.
        if (!isLiveTail && scrollbackOffset == 0) {
            emulator?.resize(cols, rows, cellWidth.toInt().coerceAtLeast(1), cellHeight.toInt().coerceAtLeast(1))
            onSizeKnown?.invoke(cols, rows)
        }
        // Resize render buffers to match new column count.
        renderColCodepoints = IntArray(cols) { 32 }
        renderColIsWide     = BooleanArray(cols)
        renderColIsPlaceholder = BooleanArray(cols)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                // Selection mode handles MOVE, UP and CANCEL itself and bypasses the gesture
                // detector, so dragging extends the selection instead of scrolling.
                if (inSelectionMode) {
                    // Settle selection and show the copy dialog.
                    val text = extractSelectedText()
                    inSelectionMode = false
                    invalidate()
                    // A blank selection ends quietly without a dialog.
                    if (text.isNotBlank()) showCopyDialog(text)
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (inSelectionMode) {
                    val (col, row) = touchToExternalCell(event.x, event.y)
                    if (col != selEndCol || row != selEndRow) {
                        selEndCol = col; selEndRow = row; invalidate()
                    }
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (inSelectionMode) {
                    inSelectionMode = false; invalidate(); return true
                }
            }
        }
        gestureDetector.onTouchEvent(event)
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true  // consume all events
    }

    override fun onDraw(canvas: Canvas) {
        val em = emulator ?: return
        // Hold the emulator lock while reading the emulator, if one is set.
        val lock = emulatorLock
        if (lock != null) {
            synchronized(lock) { drawScreen(canvas, em) }
        } else {
            drawScreen(canvas, em)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the frame loop so no runnable is left posted to a detached view.
        removeCallbacks(scrollAnimationRunnable)
        overScroller.abortAnimation()
        scrollAnimationFrame = 0L
    }

    private fun drawScreen(canvas: Canvas, em: TerminalEmulator) {
        val screen = em.screen
        val emRows = em.mRows
        val emCols = em.mColumns

        bgPaint.color = DEFAULT_BG
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        val rowsOnScreen = (height / cellHeight).toInt().coerceAtLeast(1)
        // First external row index visible in our viewport.
        // In live tail, last external row aligns with the bottom of the screen.
        // In scrollback, scrollbackOffset increases, so topRow = 0 - scrollbackOffset
        // moves to earlier rows.
        val topRow = if (isLiveTail) {
            // In live tail the last emulator row sits at the bottom of the view. For example, 24
            // emulator rows in a view 30 rows high gives topRow -6, so six history rows are shown
            // above the screen.
            emRows - rowsOnScreen
        } else {
            -scrollbackOffset
        }

        // While scrolled back, the frozen count bounds history, so rows that arrived later do not
        // change which rows are considered valid.
        val maxHistory = if (frozenHistorySize > 0) frozenHistorySize else screen.activeTranscriptRows

        for (rowInView in 0 until rowsOnScreen) {
            val externalRow = topRow + rowInView
            // Skip rows that are outside logical bounds.
            if (externalRow < -maxHistory || externalRow >= emRows) continue
            drawRow(canvas, em, screen, externalRow, rowInView, emCols)
        }
    }

    // Render-time codepoint grid: one entry per terminal column (not UTF-16 idx).
    private var renderColCodepoints = IntArray(0)
    private var renderColIsWide     = BooleanArray(0)
    private var renderColIsPlaceholder = BooleanArray(0)

    /**
     * Build a col → codepoint mapping for [externalRow], accounting for wide chars.
     * Wide (width=2) leading cells store the codepoint; next col stores 0.
     * Returns null if row couldn't be accessed.
     */
    private fun buildColCodepoints(externalRow: Int): IntArray? {
        val em = emulator ?: return null
        val termRow = em.screen.getRow(externalRow) ?: return null
        val emCols = em.mColumns

        val cps = IntArray(emCols) { ' '.code }
        var charIdx = 0
        var col = 0
        val spaceUsed = termRow.spaceUsed
        while (charIdx < spaceUsed && col < emCols) {
            val c = termRow.mText[charIdx]
            val cp: Int
            // A high surrogate in the last used slot has no partner, so it is taken as a single
            // code unit.
            if (Character.isHighSurrogate(c) && charIdx + 1 < spaceUsed) {
                val low = termRow.mText[charIdx + 1]
                // Decodes a UTF-16 pair into one code point. For example, D83D DE00 gives
                // 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600.
                cp = (c.code - 0xD800) * 0x400 + (low.code - 0xDC00) + 0x10000
                charIdx += 2
            } else {
                cp = c.code
                charIdx++
            }
            val w = WcWidth.width(cp)
            when {
                w < 1 -> { /* skip combining/control */ }
                w == 1 -> { if (col < emCols) { cps[col] = cp; col++ } }
                else -> {
                    if (col < emCols) { cps[col] = cp; col++ }
                    // A wide character in the last column keeps its lead cell and loses its
                    // placeholder. The placeholder stores 0, which snapToWordStart treats like a
                    // space.
                    if (col < emCols) { cps[col] = 0; col++ }
                }
            }
        }
        return cps
    }

    /**
     * Draw a single terminal row.
     *
     * Per-column loop over decoded codepoints (not per UTF-16 index) so wide
     * characters (CJK, emoji) are each drawn at cellWidth*2 and skip their
     * placeholder column without drawing a second character over it.
     */
    private fun drawRow(
        canvas: Canvas,
        em: TerminalEmulator,
        screen: TerminalBuffer,
        externalRow: Int,
        rowInView: Int,
        emCols: Int
    ) {
        val termRow = screen.getRow(externalRow) ?: return
        val top = rowInView * cellHeight

        // ── Build per-column codepoint grid ──────────────────────────────────
        // One entry per terminal column, not per UTF-16 char index.
        // Wide char leading col: actual codepoint. Placeholder col: flagged (skip).
        if (renderColCodepoints.size < emCols) {
            renderColCodepoints  = IntArray(emCols) { ' '.code }
            renderColIsWide      = BooleanArray(emCols)
            renderColIsPlaceholder = BooleanArray(emCols)
        }
        val colCodepoints      = renderColCodepoints
        val colIsWide          = renderColIsWide
        val colIsPlaceholder   = renderColIsPlaceholder
        // The buffers are shared across rows, so every row starts from blanks with no wide or
        // placeholder flags.
        colCodepoints.fill(' '.code)
        colIsWide.fill(false)
        colIsPlaceholder.fill(false)

        run {
            val spaceUsed = termRow.spaceUsed
            var charIdx = 0
            var col     = 0
            while (charIdx < spaceUsed && col < emCols) {
                val c = termRow.mText[charIdx]
                val cp: Int
                if (Character.isHighSurrogate(c) && charIdx + 1 < spaceUsed) {
                    val low = termRow.mText[charIdx + 1]
                    cp = (c.code - 0xD800) * 0x400 + (low.code - 0xDC00) + 0x10000
                    charIdx += 2
                } else {
                    cp = c.code
                    charIdx++
                }
                val w = WcWidth.width(cp)
                when {
                    // Zero-width code points consume no column, so the following text stays
                    // aligned to the grid.
                    w <= 0 -> { /* combining mark / control — skip for alignment */ }
                    w == 1 -> { if (col < emCols) { colCodepoints[col] = cp; col++ } }
                    else   -> {
                        if (col < emCols) { colCodepoints[col] = cp; colIsWide[col] = true; col++ }
                        // The placeholder column is flagged and skipped when drawing, so the wide
                        // lead's double-width background is not painted over.
                        if (col < emCols) { colIsPlaceholder[col] = true; col++ }
                    }
                }
            }
        }

        // ── Per-column style rendering ────────────────────────────────────────
        for (c in 0 until minOf(emCols, renderColCodepoints.size)) {
            // Placeholder columns are covered by the double-width cell of the
            // preceding wide char, so nothing is drawn for them.
            if (c < colIsPlaceholder.size && colIsPlaceholder[c]) continue

            // A column beyond the row's style storage falls back to style 0.
            val style = try { termRow.getStyle(c) } catch (_: ArrayIndexOutOfBoundsException) { 0L }
            val effect   = TextStyle.decodeEffect(style).toInt()
            var rawFg    = TextStyle.decodeForeColor(style)
            var rawBg    = TextStyle.decodeBackColor(style)

            // Bold brightens colors 0-7 → 8-15.
            // Applied BEFORE the inverse swap so inverse+bold brightens the true fg.
            val isBold = effect and TextStyle.CHARACTER_ATTRIBUTE_BOLD != 0
            // Bold maps colors 0-7 to 8-15 before the inverse swap, so the brightened color
            // follows the foreground into the background.
            if (isBold && rawFg in 0..7) rawFg += 8

            // Inverse: swap fg/bg AFTER bold adjusted fg.
            val isInverse = effect and TextStyle.CHARACTER_ATTRIBUTE_INVERSE != 0
            if (isInverse) { val t = rawFg; rawFg = rawBg; rawBg = t }

            val fgColor = resolveColor(em, rawFg, isFg = true)
            var bgColor = resolveColor(em, rawBg, isFg = false)
            var finalFg = fgColor

            // The selection overrides colors after inverse, so selected cells look the same
            // whatever their attributes.
            if (isCellSelected(c, externalRow)) {
                bgColor = SELECTION_BG
                finalFg = DEFAULT_FG
            }

            // Draw background — 2-col wide for CJK / emoji.
            val x  = c * cellWidth
            val w  = if (colIsWide[c]) cellWidth * 2 else cellWidth
            bgPaint.color = bgColor
            canvas.drawRect(x, top, x + w, top + cellHeight, bgPaint)

            // Draw foreground.
            val cp = colCodepoints[c]
            // Spaces and control code points draw no glyph, and so no underline either.
            if (cp > 0x20) {
                fgPaint.color        = finalFg
                fgPaint.isFakeBoldText = isBold
                val chars = Character.toChars(cp)
                canvas.drawText(String(chars), x, top + baseline, fgPaint)

                // Underline.
                if (effect and TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE != 0) {
                    // The underline is drawn 1px above the cell bottom in the glyph's color,
                    // spanning two cells for wide characters.
                    canvas.drawLine(x, top + cellHeight - 1f, x + w, top + cellHeight - 1f, fgPaint)
                }
            }
        }
    }

    /**
     * Resolve a TerminalBuffer color index to a 32-bit ARGB int.
     *
     * - TrueColor (0xFF_RRGGBB): returned as opaque ARGB
     * - Default fg / bg indices (256, 257): this view's default colors
     * - Other palette indices (0-258): taken from the emulator's current colors
     * - Anything else: default fg / bg
     */
    private fun resolveColor(em: TerminalEmulator, rawColor: Int, isFg: Boolean): Int {
        return when {
            (rawColor and 0xFF_000000.toInt()) == 0xFF_000000.toInt() -> rawColor or 0xFF_000000.toInt()
            else -> when (rawColor) {
                // The default indices are checked before the palette lookup, so this view's
                // default colors win over the emulator's own entries for them.
                TextStyle.COLOR_INDEX_FOREGROUND -> DEFAULT_FG
                TextStyle.COLOR_INDEX_BACKGROUND -> DEFAULT_BG
                else -> {
                    // ANSI palette index
                    val colors = em.mColors
                    if (rawColor in 0 until TextStyle.NUM_INDEXED_COLORS) {
                        colors.mCurrentColors[rawColor]
                    } else {
                        if (isFg) DEFAULT_FG else DEFAULT_BG
                    }
                }
            }
        }
    }

    companion object {
        val DEFAULT_FG     = 0xFF_F1_F1_F1.toInt()  // near-white
        val DEFAULT_BG     = 0xFF_00_00_00.toInt()  // pure black
        val SELECTION_BG   = 0xFF_26_4F_78.toInt()  // selection highlight
    }

    // ── Long-press character-span selection ──────────────────────────────────

    /** True while a long-press selection is active. */
    private var inSelectionMode = false

    private var selStartCol = 0
    private var selStartRow = 0
    private var selEndCol   = 0
    private var selEndRow   = 0

    var isLiveTail: Boolean = false

    /**
     * Convert a touch pixel position to (externalCol, externalRow).
     * externalRow: valid range is [0, emRows-1] for screen rows;
     * negative values (-1, -2, …) represent scrollback history rows.
     */
    private fun touchToExternalCell(x: Float, y: Float): Pair<Int, Int> {
        val em    = emulator
        // With no emulator, every touch maps to column 0.
        val maxCol = if (em != null) em.mColumns - 1 else 0
        val col   = (x / cellWidth).toInt().coerceIn(0, maxCol)
        // The row is not clamped. A touch below the last row yields a row past the screen.
        val rowInView = (y / cellHeight).toInt()
        // With scrollbackOffset 0, row 0 of the viewport = first screen row.
        // When scrolled back, first viewport row = -scrollbackOffset (history).
        val externalRow = -scrollbackOffset + rowInView
        return Pair(col, externalRow)
    }

    /**
     * Snap [col] backward to the start of the space-delimited word at [externalRow].
     * Uses a fresh codepoint scan so multi-byte / wide chars map correctly.
     */
    private fun snapToWordStart(col: Int, externalRow: Int): Int {
        val cps = buildColCodepoints(externalRow) ?: return col
        val c = col.coerceIn(0, cps.size - 1)
        // A touch on a space or a placeholder column selects from that column itself.
        if (cps[c] == ' '.code || cps[c] == 0) return c
        var s = c
        while (s > 0 && cps[s - 1] != ' '.code && cps[s - 1] != 0) s--
        return s
    }

    /** True if the cell (col, externalRow) lies inside the current selection. */
    private fun isCellSelected(col: Int, externalRow: Int): Boolean {
        if (!inSelectionMode) return false

        // Normalise: ensure the selection start comes before (or equals) its end.
        val needSwap = selStartRow > selEndRow ||
                      (selStartRow == selEndRow && selStartCol > selEndCol)
        val (sCol, sRow, eCol, eRow) = if (needSwap)
            listOf(selEndCol, selEndRow, selStartCol, selStartRow)
        else
            listOf(selStartCol, selStartRow, selEndCol, selEndRow)

        if (externalRow < sRow || externalRow > eRow) return false
        return when {
            // A single-row selection is an inclusive column range. Rows in the middle of a
            // multi-row selection are fully selected.
            sRow == eRow -> col in sCol..eCol
            externalRow == sRow -> col >= sCol
            externalRow == eRow -> col <= eCol
            else -> true
        }
    }

    /**
     * Extract the selected text from the terminal.
     * Single call to getSelectedText per row, trimmed exactly once.
     * - Never places '\n' before index 0 (guarded by sb.isNotEmpty()).
     * - Result is trimmed of leading/trailing whitespace.
     */
    private fun extractSelectedText(): String {
        val em = emulator ?: return ""
        val screen = em.screen
        val needSwap = selStartRow > selEndRow ||
                      (selStartRow == selEndRow && selStartCol > selEndCol)
        val (sCol, sRow, eCol, eRow) = if (needSwap)
            listOf(selEndCol, selEndRow, selStartCol, selStartRow)
        else
            listOf(selStartCol, selStartRow, selEndCol, selEndRow)
        val sb = StringBuilder()
        for (row in sRow..eRow) {
            val sc = if (row == sRow) sCol else 0
            // Rows after the first start at column 0, and rows before the last run to the final
            // column.
            val ec = if (row == eRow) eCol else em.mColumns - 1
            // The newline goes between rows, never before the first.
            if (sb.isNotEmpty()) sb.append('\n')
            // trimEnd drops each row's trailing padding before the rows are joined.
            sb.append(screen.getSelectedText(sc, row, ec, row).trimEnd())
        }
        return sb.toString().trim()
    }

    private fun showCopyDialog(text: String) {
        // Only the preview is cut to 400 characters. The Copy button copies the full text.
        val preview = if (text.length > 400) text.take(400) + "\n…" else text
        val tv = TextView(context).apply {
            setText(preview)
            typeface  = Typeface.MONOSPACE
            textSize  = 12f
            setTextIsSelectable(true)
            setPadding(64, 24, 64, 8)
        }
        AlertDialog.Builder(context)
            .setTitle("Copy text")
            .setView(tv)
            .setPositiveButton("Copy") { _, _ ->
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("terminal", text))
                Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
