// Stand-in for the termux terminal emulator, written for this project from its callers (not the termux source).
package com.termux.terminal;

import java.nio.charset.StandardCharsets;

/**
 * A small VT-style terminal: UTF-8 text with auto-wrap, CR/LF/BS/TAB/BEL, cursor moves and saves,
 * erases, SGR colours and effects, wide characters, DECCKM and the cursor position report. Other
 * escape sequences, OSC and other string sequences are read and dropped (OSC 0/2 set the title).
 * Not thread-safe: callers serialise append, resize and reads.
 */
public final class TerminalEmulator {
    static final long DEFAULT_STYLE =
            TextStyle.encode(TextStyle.COLOR_INDEX_FOREGROUND, TextStyle.COLOR_INDEX_BACKGROUND, 0);
    private static final int MAX_ARGS = 16;
    private static final int NORMAL = 0, ESC = 1, ESC_SKIP = 2, CSI = 3, STRING = 4;

    public int mColumns;
    public int mRows;
    public final TerminalColors mColors = new TerminalColors();

    private final TerminalOutput mSession;
    private final TerminalSessionClient mClient;
    private final TerminalBuffer mScreen;

    private int mCursorRow, mCursorCol;
    /** The last column was just written; the next printed character goes to the next line. */
    private boolean mAboutToWrap;
    private int mFore = TextStyle.COLOR_INDEX_FOREGROUND, mBack = TextStyle.COLOR_INDEX_BACKGROUND, mEffect;
    /** Saved cursor: row, column, foreground, background, effect. */
    private final int[] mSaved = {0, 0, TextStyle.COLOR_INDEX_FOREGROUND, TextStyle.COLOR_INDEX_BACKGROUND, 0};
    private boolean mCursorKeysApplication;
    private String mTitle;

    private int mUtf8Code, mUtf8Left, mUtf8Min;

    private int mState = NORMAL;
    private final int[] mArgs = new int[MAX_ARGS];
    private int mArgIndex;
    private int mCsiPrivate;
    private boolean mCsiIntermediate;
    private boolean mStringIsOsc;
    private final StringBuilder mString = new StringBuilder();

    public TerminalEmulator(TerminalOutput session, int columns, int rows, int cellWidthPixels,
                            int cellHeightPixels, Integer transcriptRows, TerminalSessionClient client) {
        mSession = session;
        mClient = client;
        mColumns = columns;
        mRows = rows;
        mScreen = new TerminalBuffer(columns, rows, transcriptRows == null ? 2000 : transcriptRows);
    }

    public TerminalBuffer getScreen() {
        return mScreen;
    }

    /** True after CSI ?1h (DECCKM): cursor keys send ESC O x instead of ESC [ x. */
    public boolean isCursorKeysApplicationMode() {
        return mCursorKeysApplication;
    }

    public void resize(int columns, int rows, int cellWidthPixels, int cellHeightPixels) {
        if (columns == mColumns && rows == mRows) return;
        mCursorRow = mScreen.resize(columns, rows, mCursorRow, eraseStyle());
        mColumns = columns;
        mRows = rows;
        // A pending wrap becomes a plain cursor step when the line got wider.
        int col = mCursorCol + (mAboutToWrap ? 1 : 0);
        mAboutToWrap = col >= columns;
        mCursorCol = Math.min(col, columns - 1);
    }

    /** Feeds the first length bytes of buffer; a UTF-8 sequence cut at the end is kept for the next call. */
    public void append(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xFF;
            if (mUtf8Left > 0) {
                if ((b & 0xC0) == 0x80) {
                    mUtf8Code = (mUtf8Code << 6) | (b & 0x3F);
                    if (--mUtf8Left == 0) {
                        boolean bad = mUtf8Code < mUtf8Min || mUtf8Code > 0x10FFFF
                                || (mUtf8Code >= 0xD800 && mUtf8Code <= 0xDFFF);
                        process(bad ? 0xFFFD : mUtf8Code);
                    }
                    continue;
                }
                mUtf8Left = 0;
                process(0xFFFD);
            }
            if (b < 0x80) {
                process(b);
            } else if (b >= 0xC2 && b <= 0xF4) {
                mUtf8Left = b < 0xE0 ? 1 : b < 0xF0 ? 2 : 3;
                mUtf8Code = b & (0x3F >> mUtf8Left);
                mUtf8Min = mUtf8Left == 1 ? 0x80 : mUtf8Left == 2 ? 0x800 : 0x10000;
            } else {
                process(0xFFFD);
            }
        }
    }

    private void process(int cp) {
        switch (mState) {
            case ESC:
                escape(cp);
                break;
            case ESC_SKIP:
                mState = NORMAL;
                break;
            case CSI:
                if (cp < 0x20) control(cp);
                else csi(cp);
                break;
            case STRING:
                if (cp == 0x07 || cp == 0x1B) {
                    endString();
                    mState = cp == 0x1B ? ESC : NORMAL;
                } else if (cp == 0x18 || cp == 0x1A) {
                    mState = NORMAL;
                } else if (mString.length() < 4096) {
                    mString.appendCodePoint(cp);
                }
                break;
            default:
                if (cp < 0x20 || cp == 0x7F) control(cp);
                else print(cp);
        }
    }

    private void control(int cp) {
        switch (cp) {
            case 0x07:
                mSession.onBell();
                mClient.onBell(mSession);
                break;
            case 0x08:
                if (mCursorCol > 0 && !mAboutToWrap) mCursorCol--;
                mAboutToWrap = false;
                break;
            case 0x09:
                mCursorCol = Math.min(mColumns - 1, (mCursorCol / 8 + 1) * 8);
                mAboutToWrap = false;
                break;
            case 0x0A:
            case 0x0B:
            case 0x0C:
                lineFeed();
                break;
            case 0x0D:
                mCursorCol = 0;
                mAboutToWrap = false;
                break;
            case 0x1B:
                mState = ESC;
                break;
            case 0x18:
            case 0x1A:
                mState = NORMAL;
                break;
            default:
                break;
        }
    }

    private void escape(int cp) {
        mState = NORMAL;
        if (cp < 0x20) {
            control(cp);
        } else if (cp == '[') {
            mState = CSI;
            java.util.Arrays.fill(mArgs, -1);
            mArgIndex = 0;
            mCsiPrivate = 0;
            mCsiIntermediate = false;
        } else if (cp == ']' || cp == 'P' || cp == 'X' || cp == '^' || cp == '_') {
            mState = STRING;
            mStringIsOsc = cp == ']';
            mString.setLength(0);
        } else if (cp == '7') {
            saveCursor();
        } else if (cp == '8') {
            restoreCursor();
        } else if (cp >= 0x20 && cp <= 0x2F) {
            // ESC ( 0 and other character-set designators are read and dropped here, so DEC
            // line-drawing text prints as plain ASCII letters in this stub, unlike termux, which
            // maps it to box-drawing glyphs.
            mState = ESC_SKIP; // ESC ( B and the like: one more character follows
        }
    }

    private void csi(int cp) {
        if (cp >= '0' && cp <= '9') {
            int a = mArgs[mArgIndex];
            mArgs[mArgIndex] = Math.min(99999, (a < 0 ? 0 : a * 10) + (cp - '0'));
        } else if (cp == ';' || cp == ':') {
            if (mArgIndex < MAX_ARGS - 1) mArgIndex++;
        } else if (cp >= '<' && cp <= '?') {
            mCsiPrivate = cp;
        } else if (cp >= 0x20 && cp <= 0x2F) {
            mCsiIntermediate = true;
        } else if (cp >= 0x40 && cp <= 0x7E) {
            mState = NORMAL;
            if (!mCsiIntermediate) doCsi(cp);
        }
    }

    private int arg(int i, int def) {
        return i <= mArgIndex && mArgs[i] >= 0 ? mArgs[i] : def;
    }

    private int count() {
        return Math.max(1, arg(0, 1));
    }

    private void doCsi(int fin) {
        // Of all private modes this stub acts only on mode 1 (DECCKM); termux also handles others
        // such as the alternate screen (1049) and cursor visibility (25), which are ignored here.
        if (mCsiPrivate == '?') {
            if (fin == 'h' || fin == 'l') {
                for (int i = 0; i <= mArgIndex; i++) if (arg(i, 0) == 1) mCursorKeysApplication = fin == 'h';
            }
            return;
        }
        if (mCsiPrivate != 0) return;
        switch (fin) {
            case 'A': moveTo(mCursorRow - count(), mCursorCol); break;
            case 'B': moveTo(mCursorRow + count(), mCursorCol); break;
            case 'C': moveTo(mCursorRow, mCursorCol + count()); break;
            case 'D': moveTo(mCursorRow, mCursorCol - count()); break;
            case 'H':
            case 'f': moveTo(arg(0, 1) - 1, arg(1, 1) - 1); break;
            case 'G': moveTo(mCursorRow, arg(0, 1) - 1); break;
            case 'd': moveTo(arg(0, 1) - 1, mCursorCol); break;
            case 'J': eraseDisplay(arg(0, 0)); break;
            case 'K': eraseLine(arg(0, 0)); break;
            case 'm': selectGraphicRendition(); break;
            case 's': saveCursor(); break;
            case 'u': restoreCursor(); break;
            case 'n':
                if (arg(0, 0) == 6) reply("\033[" + (mCursorRow + 1) + ";" + (mCursorCol + 1) + "R");
                break;
            // Scroll regions (CSI r), line and character insert or delete, and device-attribute
            // queries land here and do nothing in this stub, whereas termux implements them.
            default: break;
        }
    }

    /**
     * This stub keeps only bold, underline and inverse; SGR 2, 3, 5, 8 and 9 (dim, italic, blink,
     * invisible, strikethrough) are ignored, while termux records them as effect flags.
     */
    private void selectGraphicRendition() {
        for (int i = 0; i <= mArgIndex; i++) {
            int a = arg(i, 0);
            if (a == 0) {
                mFore = TextStyle.COLOR_INDEX_FOREGROUND;
                mBack = TextStyle.COLOR_INDEX_BACKGROUND;
                mEffect = 0;
            } else if (a == 1) {
                mEffect |= TextStyle.CHARACTER_ATTRIBUTE_BOLD;
            } else if (a == 4) {
                mEffect |= TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE;
            } else if (a == 7) {
                mEffect |= TextStyle.CHARACTER_ATTRIBUTE_INVERSE;
            } else if (a == 22) {
                mEffect &= ~TextStyle.CHARACTER_ATTRIBUTE_BOLD;
            } else if (a == 24) {
                mEffect &= ~TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE;
            } else if (a == 27) {
                mEffect &= ~TextStyle.CHARACTER_ATTRIBUTE_INVERSE;
            } else if (a >= 30 && a <= 37) {
                mFore = a - 30;
            } else if (a == 39) {
                mFore = TextStyle.COLOR_INDEX_FOREGROUND;
            } else if (a >= 40 && a <= 47) {
                mBack = a - 40;
            } else if (a == 49) {
                mBack = TextStyle.COLOR_INDEX_BACKGROUND;
            } else if (a >= 90 && a <= 97) {
                mFore = a - 90 + 8;
            } else if (a >= 100 && a <= 107) {
                mBack = a - 100 + 8;
            } else if (a == 38 || a == 48) {
                int color;
                int kind = arg(i + 1, -1);
                if (kind == 5 && i + 2 <= mArgIndex) {
                    color = Math.min(255, arg(i + 2, 0));
                    i += 2;
                } else if (kind == 2 && i + 4 <= mArgIndex) {
                    color = 0xFF000000 | Math.min(255, arg(i + 2, 0)) << 16
                            | Math.min(255, arg(i + 3, 0)) << 8 | Math.min(255, arg(i + 4, 0));
                    i += 4;
                } else {
                    return;
                }
                if (a == 38) mFore = color;
                else mBack = color;
            }
        }
    }

    private void print(int cp) {
        int width = WcWidth.width(cp);
        if (width <= 0) {
            int column = mAboutToWrap ? mCursorCol : mCursorCol - 1;
            if (cp >= 0xA0 && column >= 0) mScreen.line(mCursorRow).addMark(column, cp);
            return;
        }
        if (mAboutToWrap || (width == 2 && mCursorCol == mColumns - 1 && mColumns > 1)) {
            mCursorCol = 0;
            lineFeed();
        }
        mScreen.line(mCursorRow).set(mCursorCol, cp, width, TextStyle.encode(mFore, mBack, mEffect));
        int next = mCursorCol + width;
        mAboutToWrap = next >= mColumns;
        mCursorCol = Math.min(next, mColumns - 1);
    }

    private void lineFeed() {
        mAboutToWrap = false;
        if (mCursorRow < mRows - 1) mCursorRow++;
        else mScreen.scrollUp(eraseStyle());
    }

    private void moveTo(int row, int col) {
        mCursorRow = Math.max(0, Math.min(mRows - 1, row));
        mCursorCol = Math.max(0, Math.min(mColumns - 1, col));
        mAboutToWrap = false;
    }

    private long eraseStyle() {
        return TextStyle.encode(mFore, mBack, 0);
    }

    private void eraseDisplay(int mode) {
        if (mode == 3) {
            mScreen.clearTranscript();
            return;
        }
        int from = mode == 0 ? mCursorRow + 1 : 0;
        int to = mode == 1 ? mCursorRow : mRows;
        for (int row = from; row < to; row++) mScreen.line(row).clear(eraseStyle());
        if (mode != 2) eraseLine(mode);
    }

    private void eraseLine(int mode) {
        int from = mode == 0 ? mCursorCol : 0;
        int to = mode == 1 ? mCursorCol + 1 : mColumns;
        mScreen.line(mCursorRow).erase(from, to, eraseStyle());
    }

    private void saveCursor() {
        mSaved[0] = mCursorRow;
        mSaved[1] = mCursorCol;
        mSaved[2] = mFore;
        mSaved[3] = mBack;
        mSaved[4] = mEffect;
    }

    private void restoreCursor() {
        moveTo(mSaved[0], mSaved[1]);
        mFore = mSaved[2];
        mBack = mSaved[3];
        mEffect = mSaved[4];
    }

    private void endString() {
        // Only OSC 0 and 2 have an effect here; an OSC 52 clipboard request, which termux passes
        // on to onCopyTextToClipboard, is dropped by this stub.
        if (!mStringIsOsc) return;
        int semi = mString.indexOf(";");
        String code = semi < 0 ? "" : mString.substring(0, semi);
        if (code.equals("0") || code.equals("2")) {
            String old = mTitle;
            mTitle = mString.substring(semi + 1);
            mSession.titleChanged(old, mTitle);
            mClient.onTitleChanged(mSession);
        }
    }

    private void reply(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        mSession.write(bytes, 0, bytes.length);
    }
}
