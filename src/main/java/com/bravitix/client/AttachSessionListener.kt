/*
 * Each callback turns one session event into view updates on the activity. A connection change
 * recolors the status label and refreshes the active drawer row. An MSDP batch is merged into the
 * active session's map before the feature-gated updates run. Line and note events schedule a
 * terminal redraw, and a note is first written into the emulator.
 */
package com.bravitix.client

import android.util.Log

/**
 * UI listener for the active session. Updates the status line and
 * session-drawer row, dispatches MSDP-driven UI (char name, combo bar,
 * vitals, opponent bar), shows channel popups, and writes note content
 * into the terminal emulator.
 */
internal class AttachSessionListener(private val activity: GameActivity) : SessionUiListener {
    override fun onConnected() {
        activity.tvStatus.text = "● Connected"
        activity.tvStatus.setTextColor(activity.getColor(R.color.green_connected))
        val idx = SessionManager.getActiveIndex()
        // A negative index means there is no active row, so nothing is refreshed; adapter errors
        // are logged, not rethrown.
        if (idx >= 0) try { activity.sessionDrawerAdapter.notifyItemChanged(idx) } catch (e: Exception) { Log.e("GameActivity", "onConnected: notifyItemChanged failed: ${e.message}", e) }
    }

    override fun onDisconnected() {
        activity.tvStatus.text = "● Disconnected"
        activity.tvStatus.setTextColor(activity.getColor(R.color.red_disconnected))
        val idx = SessionManager.getActiveIndex()
        if (idx >= 0) try { activity.sessionDrawerAdapter.notifyItemChanged(idx) } catch (e: Exception) { Log.e("GameActivity", "onDisconnected: notifyItemChanged failed: ${e.message}", e) }
    }

    override fun onReconnectStatus(secondsLeft: Int?) {
        // A null countdown leaves the status label as it was.
        if (secondsLeft != null) {
            activity.tvStatus.text = "Reconnecting in ${secondsLeft}s…"
            activity.tvStatus.setTextColor(activity.getColor(R.color.gold))
        }
    }

    override fun onLine(line: String) {
        activity.scheduleTerminalRedraw()
    }

    override fun onMsdp(data: Map<String, String>) {
        val s = activity.activeSession ?: return
        // The batch is stored before the updates below, so session MSDP read by those updaters
        // includes these values.
        s.msdp.putAll(data)
        // An empty name keeps the current label.
        data["CHARACTER_NAME"]?.let { if (it.isNotEmpty()) activity.tvCharName.text = it }
        if (s.isFeatureEnabled(GameFeature.COMBO))
            data["COMBO_HISTORY"]?.let { activity.updateComboBarFromMsdp(it) }
        if (s.isFeatureEnabled(GameFeature.VITALS))
            activity.updateVitals()
        if (s.isFeatureEnabled(GameFeature.OPPONENT_BAR))
            activity.updateOpponentBar()
    }

    override fun onTimerStateChanged() {
        activity.updateToolsButtonTint()
    }

    override fun onChannelMessage(channel: String, message: String) {
        // With no active session the set is empty, so no popup is shown.
        if (channel in (activity.activeSession?.popupChannels ?: emptySet())) {
            activity.showChannelPopup(channel, message)
        }
    }

    override fun onPromptUpdated(prompt: String) {
        activity.tvPrompt.text = AnsiStripper.toSpanned(prompt)
    }

    override fun onNoteReceived(text: String) {
        activity.activeSession?.let {
            // The note is appended as UTF-8 bytes while the session's emulator lock is held, so
            // this write is serialized with other code that synchronizes on that lock.
            val bytes = text.toByteArray(Charsets.UTF_8)
            synchronized(it.emulatorLock) { it.emulator.append(bytes, bytes.size) }
        }
        activity.scheduleTerminalRedraw()
    }
}
