package com.bravitix.client

/**
 * Assembles raw MUD text fragments into complete logical lines (terminated by
 * '\n'). Network reads can split a line mid-way; this joins them so
 * downstream consumers always see whole lines. Every '\r' in a completed
 * line is removed.
 *
 * Behaviour:
 *  - A line arriving across multiple append() calls is emitted exactly once,
 *    whole and in order.
 *  - Consecutive lines emit in order.
 */
class LineAccumulator(private val onLine: (String) -> Unit) {

    private val buffer = StringBuilder()

    fun append(text: String) {
        buffer.append(text)
        while (true) {
            // Drains every complete line now buffered; text after the last '\n' stays until a
            // later append. "ab\r" then "\ncd" emits "ab" and leaves "cd" pending.
            val idx = buffer.indexOf('\n')
            if (idx < 0) break
            var line = buffer.substring(0, idx)
            // Remove all '\r' characters (CRLF line endings).
            line = line.replace("\r", "")
            // idx + 1 also removes the '\n' itself.
            buffer.delete(0, idx + 1)
            onLine(line)
        }
    }

    /** Emit any pending partial line (no trailing newline). */
    fun flush() {
        // An empty buffer emits nothing, so repeated flush() calls are harmless.
        if (buffer.isNotEmpty()) {
            onLine(buffer.toString())
            buffer.clear()
        }
    }
}
