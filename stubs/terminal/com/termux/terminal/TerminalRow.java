// Stand-in for the termux terminal emulator, written for this project from its callers (not the termux source).
package com.termux.terminal;

import java.util.Arrays;

/**
 * One line of the terminal. Each column holds a code point, a style and any combining marks after
 * it; the second column of a wide character holds 0 (a placeholder). {@link #mText} is the line as
 * UTF-16: every column's code point and marks in order, placeholders left out, so a reader that
 * advances by {@link WcWidth#width} per code point lands on the same columns. mText is brought up
 * to date by {@link #getSpaceUsed()} and {@link TerminalBuffer#getRow}.
 */
public final class TerminalRow {
    public char[] mText;
    private int mSpaceUsed;
    private boolean mDirty = true;
    private int[] mCells;
    private long[] mStyles;
    private String[] mMarks;

    TerminalRow(int columns, long style) {
        mCells = new int[columns];
        mStyles = new long[columns];
        mText = new char[columns];
        clear(style);
    }

    /** Number of chars of {@link #mText} in use. */
    public int getSpaceUsed() {
        sync();
        return mSpaceUsed;
    }

    public long getStyle(int column) {
        return mStyles[column];
    }

    void clear(long style) {
        erase(0, mCells.length, style);
    }

    /** Blanks columns from..to-1 with the given style. */
    void erase(int from, int to, long style) {
        for (int c = Math.max(0, from); c < Math.min(to, mCells.length); c++) put(c, ' ', style);
    }

    /** Writes a code point of width 1 or 2 at the column; a wide one also takes the next column. */
    void set(int column, int codePoint, int width, long style) {
        put(column, codePoint, style);
        if (width == 2 && column + 1 < mCells.length) put(column + 1, 0, style);
    }

    /** Appends a zero-width code point to the character at the column. */
    void addMark(int column, int codePoint) {
        if (mCells[column] == 0 && column > 0) column--;
        if (mMarks == null) mMarks = new String[mCells.length];
        String mark = new String(Character.toChars(codePoint));
        mMarks[column] = mMarks[column] == null ? mark : mMarks[column] + mark;
        mDirty = true;
    }

    private void put(int c, int codePoint, long style) {
        // Overwriting half of a wide character blanks its other half.
        if (mCells[c] == 0 && c > 0 && codePoint != 0) mCells[c - 1] = ' ';
        if (c + 1 < mCells.length && mCells[c + 1] == 0 && mCells[c] != 0) mCells[c + 1] = ' ';
        mCells[c] = codePoint;
        mStyles[c] = style;
        if (mMarks != null) mMarks[c] = null;
        mDirty = true;
    }

    void resize(int columns, long style) {
        int old = mCells.length;
        if (columns < old && mCells[columns] == 0) mCells[columns - 1] = ' ';
        mCells = Arrays.copyOf(mCells, columns);
        mStyles = Arrays.copyOf(mStyles, columns);
        if (mMarks != null) mMarks = Arrays.copyOf(mMarks, columns);
        for (int c = old; c < columns; c++) {
            mCells[c] = ' ';
            mStyles[c] = style;
        }
        mDirty = true;
    }

    /** The text of columns from..to (inclusive), trailing spaces removed. */
    String text(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int c = Math.max(0, from); c <= Math.min(to, mCells.length - 1); c++) {
            if (mCells[c] == 0) continue;
            sb.appendCodePoint(mCells[c]);
            if (mMarks != null && mMarks[c] != null) sb.append(mMarks[c]);
        }
        int end = sb.length();
        while (end > 0 && sb.charAt(end - 1) == ' ') end--;
        return sb.substring(0, end);
    }

    private void sync() {
        if (!mDirty) return;
        int n = 0;
        for (int c = 0; c < mCells.length; c++) {
            if (mCells[c] != 0) n += Character.charCount(mCells[c]);
            if (mMarks != null && mMarks[c] != null) n += mMarks[c].length();
        }
        if (mText.length < n) mText = new char[n];
        n = 0;
        for (int c = 0; c < mCells.length; c++) {
            if (mCells[c] != 0) n += Character.toChars(mCells[c], mText, n);
            if (mMarks != null && mMarks[c] != null) {
                mMarks[c].getChars(0, mMarks[c].length(), mText, n);
                n += mMarks[c].length();
            }
        }
        mSpaceUsed = n;
        mDirty = false;
    }
}
