// Stand-in for the termux terminal emulator, written for this project from its callers (not the termux source).
package com.termux.terminal;

/** Where a {@link TerminalEmulator} sends what it produces: replies to the remote end and events. */
public abstract class TerminalOutput {
    /** Bytes the emulator sends back to the remote end (answers to terminal queries). */
    public abstract void write(byte[] data, int offset, int count);

    /** The title set by OSC 0 or OSC 2 changed. */
    public abstract void titleChanged(String oldTitle, String newTitle);

    public abstract void onCopyTextToClipboard(String text);

    public abstract void onPasteTextFromClipboard();

    /** A BEL (0x07) arrived. */
    public abstract void onBell();

    public abstract void onColorsChanged();
}
