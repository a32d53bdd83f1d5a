// Stand-in for the termux terminal emulator, written for this project from its callers (not the termux source).
package com.termux.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen rows and the transcript (history) above them, in one ring of rows. External row
 * numbers: 0..rows-1 are the screen, -1..-getActiveTranscriptRows() the history, newest first.
 */
public final class TerminalBuffer {
    private final int mTranscriptRows;
    private int mColumns;
    private int mRows;
    private TerminalRow[] mLines;
    /** Index in mLines of screen row 0. */
    private int mScreenFirst;
    private int mActiveTranscriptRows;

    TerminalBuffer(int columns, int rows, int transcriptRows) {
        mColumns = columns;
        mRows = rows;
        mTranscriptRows = transcriptRows;
        mLines = new TerminalRow[transcriptRows + rows];
    }

    public int getActiveTranscriptRows() {
        return mActiveTranscriptRows;
    }

    /** The row at an external row number, or null when it is neither on screen nor in history. */
    public TerminalRow getRow(int externalRow) {
        if (externalRow < -mActiveTranscriptRows || externalRow >= mRows) return null;
        TerminalRow row = line(externalRow);
        row.getSpaceUsed(); // brings mText up to date
        return row;
    }

    /** Text from (selX1, selY1) to (selX2, selY2), columns inclusive, one line per row. */
    public String getSelectedText(int selX1, int selY1, int selX2, int selY2) {
        StringBuilder sb = new StringBuilder();
        int first = Math.max(selY1, -mActiveTranscriptRows);
        for (int y = first; y <= Math.min(selY2, mRows - 1); y++) {
            if (y > first) sb.append('\n');
            sb.append(line(y).text(y == selY1 ? selX1 : 0, y == selY2 ? selX2 : mColumns - 1));
        }
        return sb.toString();
    }

    /** History and screen, one line per row without trailing blanks, empty rows at the end left out. */
    public String getTranscriptText() {
        String text = getSelectedText(0, -mActiveTranscriptRows, mColumns - 1, mRows - 1);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') end--;
        return text.substring(0, end);
    }

    TerminalRow line(int externalRow) {
        int i = Math.floorMod(mScreenFirst + externalRow, mLines.length);
        if (mLines[i] == null) mLines[i] = new TerminalRow(mColumns, TerminalEmulator.DEFAULT_STYLE);
        return mLines[i];
    }

    /** Moves the top screen row into the history (dropping the oldest beyond the cap). */
    void scrollUp(long style) {
        mScreenFirst = (mScreenFirst + 1) % mLines.length;
        if (mActiveTranscriptRows < mTranscriptRows) mActiveTranscriptRows++;
        line(mRows - 1).clear(style);
    }

    void clearTranscript() {
        mActiveTranscriptRows = 0;
    }

    /**
     * Changes the size. Blank rows under the cursor go first when the screen shrinks, then rows at
     * the top move into history; a taller screen takes rows back from history. Returns the
     * cursor's new row.
     */
    int resize(int columns, int rows, int cursorRow, long style) {
        List<TerminalRow> all = new ArrayList<>();
        for (int y = -mActiveTranscriptRows; y < mRows; y++) all.add(line(y));
        int cursor = mActiveTranscriptRows + cursorRow;
        for (int drop = mRows - rows; drop > 0 && all.size() - 1 > cursor; drop--) {
            if (!all.get(all.size() - 1).text(0, mColumns - 1).isEmpty()) break;
            all.remove(all.size() - 1);
        }
        while (all.size() < rows) all.add(new TerminalRow(columns, style));
        int history = Math.min(all.size() - rows, mTranscriptRows);
        int start = all.size() - rows - history;
        all = all.subList(start, all.size());
        for (TerminalRow row : all) row.resize(columns, style);
        int newCursor = cursor - start - history;
        mColumns = columns;
        mRows = rows;
        mLines = all.toArray(new TerminalRow[mTranscriptRows + rows]);
        mScreenFirst = history;
        mActiveTranscriptRows = history;
        return Math.max(0, Math.min(rows - 1, newCursor));
    }
}
