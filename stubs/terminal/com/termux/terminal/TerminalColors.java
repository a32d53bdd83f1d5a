// Stand-in for the termux terminal emulator, written for this project from its callers (not the termux source).
package com.termux.terminal;

/** The emulator's palette as opaque ARGB, indexed like the colour fields of {@link TextStyle}. */
public final class TerminalColors {
    public final int[] mCurrentColors = new int[TextStyle.NUM_INDEXED_COLORS];

    TerminalColors() {
        int[] ansi = {0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
                0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF};
        for (int i = 0; i < 16; i++) mCurrentColors[i] = 0xFF000000 | ansi[i];
        int[] level = {0, 95, 135, 175, 215, 255};
        for (int i = 0; i < 216; i++) {
            mCurrentColors[16 + i] = 0xFF000000 | level[i / 36] << 16 | level[i / 6 % 6] << 8 | level[i % 6];
        }
        for (int i = 0; i < 24; i++) {
            int g = 8 + 10 * i;
            mCurrentColors[232 + i] = 0xFF000000 | g << 16 | g << 8 | g;
        }
        mCurrentColors[TextStyle.COLOR_INDEX_FOREGROUND] = 0xFFFFFFFF;
        mCurrentColors[TextStyle.COLOR_INDEX_BACKGROUND] = 0xFF000000;
        mCurrentColors[TextStyle.COLOR_INDEX_CURSOR] = 0xFFFFFFFF;
    }
}
