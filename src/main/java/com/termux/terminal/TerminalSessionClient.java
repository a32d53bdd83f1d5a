/*
 * Declares the callbacks a terminal session client implements: tagged logging at several levels,
 * notifications about a session passed as a plain Object (bell, colors, text, title, clipboard,
 * finish), cursor state changes, shell pid reporting and a cursor style query.
 */
package com.termux.terminal;

public interface TerminalSessionClient {
    void logDebug(String tag, String message);

    void logError(String tag, String message);

    void logInfo(String tag, String message);

    void logStackTrace(String tag, Exception e);

    void logStackTraceWithMessage(String tag, String message, Exception e);

    void logVerbose(String tag, String message);

    void logWarn(String tag, String message);

    void onBell(Object session);

    void onColorsChanged(Object session);

    void onCopyTextToClipboard(Object session, String text);

    void onPasteTextFromClipboard(Object session);

    void onSessionFinished(Object session);

    void onTerminalCursorStateChange(boolean state);

    void onTextChanged(Object session);

    void onTitleChanged(Object session);

    void setTerminalShellPid(Object session, int pid);

    /**
     * The return type is a boxed Integer, so an implementation may return null instead of a style
     * value.
     */
    Integer getTerminalCursorStyle();
}
