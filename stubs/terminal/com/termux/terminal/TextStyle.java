// Stand-in for the termux terminal emulator, written for this project from its callers (not the termux source).
package com.termux.terminal;

/**
 * Cell styles packed into a long: bits 0-24 foreground, bits 25-49 background, bits 50-63 effect
 * flags. A colour field holds a palette index (0..258), or a true colour as 24-bit RGB with bit 24
 * set; a true colour is given and returned as 0xFF000000 | rgb.
 */
public final class TextStyle {
    public static final int CHARACTER_ATTRIBUTE_BOLD = 1;
    public static final int CHARACTER_ATTRIBUTE_UNDERLINE = 2;
    public static final int CHARACTER_ATTRIBUTE_INVERSE = 4;

    public static final int COLOR_INDEX_FOREGROUND = 256;
    public static final int COLOR_INDEX_BACKGROUND = 257;
    public static final int COLOR_INDEX_CURSOR = 258;
    /** 16 ANSI colours, the 6x6x6 cube, 24 greys, then foreground, background and cursor. */
    public static final int NUM_INDEXED_COLORS = 259;

    private static final long TRUE_COLOR_FLAG = 1L << 24;
    private static final long FIELD_MASK = (1L << 25) - 1;

    private TextStyle() {
    }

    public static long encode(int foreColor, int backColor, int effect) {
        return field(foreColor) | (field(backColor) << 25) | ((long) (effect & 0x3FFF) << 50);
    }

    public static int decodeForeColor(long style) {
        return color(style & FIELD_MASK);
    }

    public static int decodeBackColor(long style) {
        return color((style >>> 25) & FIELD_MASK);
    }

    public static int decodeEffect(long style) {
        return (int) (style >>> 50);
    }

    private static long field(int color) {
        if ((color & 0xFF000000) == 0xFF000000) return TRUE_COLOR_FLAG | (color & 0xFFFFFF);
        return color & 0xFFFFFFL;
    }

    private static int color(long field) {
        int value = (int) (field & 0xFFFFFF);
        return (field & TRUE_COLOR_FLAG) != 0 ? 0xFF000000 | value : value;
    }
}
