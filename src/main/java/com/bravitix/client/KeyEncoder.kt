/*
 * Turns an Android keycode into the byte sequence that key sends on a terminal, returning null for
 * any keycode without a mapping.
 */
package com.bravitix.client

/**
 * KeyEncoder — pure mapping from Android KeyEvent keycodes to the terminal
 * escape sequences a telnet MUD expects.
 *
 * The integer literals below are the values of the Android
 * KeyEvent.KEYCODE_* constants. Returns null for unmapped keys.
 */
object KeyEncoder {

    // Android KeyEvent.KEYCODE_* values.
    private const val KEYCODE_DEL = 67
    /**
     * These must match the platform's keycode values, because encode compares the raw integer it
     * is given.
     */
    private const val KEYCODE_DPAD_UP = 19
    private const val KEYCODE_DPAD_DOWN = 20
    private const val KEYCODE_DPAD_LEFT = 21
    private const val KEYCODE_DPAD_RIGHT = 22
    private const val KEYCODE_PAGE_UP = 92
    private const val KEYCODE_PAGE_DOWN = 93
    private const val KEYCODE_MOVE_HOME = 122
    private const val KEYCODE_MOVE_END = 123
    private const val KEYCODE_INSERT = 124
    private const val KEYCODE_FORWARD_DEL = 112
    private const val KEYCODE_F1 = 131
    private const val KEYCODE_F2 = 132
    private const val KEYCODE_F3 = 133
    private const val KEYCODE_F4 = 134
    private const val KEYCODE_F5 = 135
    private const val KEYCODE_F6 = 136
    private const val KEYCODE_F7 = 137
    private const val KEYCODE_F8 = 138
    private const val KEYCODE_F9 = 139
    private const val KEYCODE_F10 = 140
    private const val KEYCODE_F11 = 141
    private const val KEYCODE_F12 = 142

    /**
     * applicationCursorKeys changes only the four arrow keys: true gives ESC O x and false gives
     * ESC [ x, so DPAD_UP with true yields 0x1B 0x4F 0x41.
     */
    fun encode(keyCode: Int, applicationCursorKeys: Boolean): ByteArray? = when (keyCode) {
        // Backspace sends the single DEL byte 0x7F, not an escape sequence.
        KEYCODE_DEL -> byteArrayOf(0x7F)
        KEYCODE_DPAD_UP -> esc(if (applicationCursorKeys) "OA" else "[A")
        KEYCODE_DPAD_DOWN -> esc(if (applicationCursorKeys) "OB" else "[B")
        KEYCODE_DPAD_RIGHT -> esc(if (applicationCursorKeys) "OC" else "[C")
        KEYCODE_DPAD_LEFT -> esc(if (applicationCursorKeys) "OD" else "[D")
        KEYCODE_INSERT -> esc("[2~")
        KEYCODE_PAGE_UP -> esc("[5~")
        KEYCODE_PAGE_DOWN -> esc("[6~")
        KEYCODE_MOVE_HOME -> esc("[1~")
        KEYCODE_MOVE_END -> esc("[4~")
        KEYCODE_FORWARD_DEL -> esc("[3~")
        // F1 to F4 use the short ESC O form, while F5 onward use ESC [ n ~.
        KEYCODE_F1 -> esc("OP")
        KEYCODE_F2 -> esc("OQ")
        KEYCODE_F3 -> esc("OR")
        KEYCODE_F4 -> esc("OS")
        // The numbers are not consecutive (F5 is 15 and F6 is 17, F10 is 21 and F11 is 23), so
        // each key has its own entry.
        KEYCODE_F5 -> esc("[15~")
        KEYCODE_F6 -> esc("[17~")
        KEYCODE_F7 -> esc("[18~")
        KEYCODE_F8 -> esc("[19~")
        KEYCODE_F9 -> esc("[20~")
        KEYCODE_F10 -> esc("[21~")
        KEYCODE_F11 -> esc("[23~")
        KEYCODE_F12 -> esc("[24~")
        else -> null
    }

    /**
     * Each call builds a new array with ESC (0x1B) in front, and US-ASCII turns each suffix
     * character into one byte.
     */
    private fun esc(suffix: String): ByteArray = ("\u001B$suffix").toByteArray(Charsets.US_ASCII)
}
