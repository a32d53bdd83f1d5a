package com.bravitix.client

/**
 * Callback surface a [GameSession] uses to deliver session events to the UI layer.
 */
interface SessionUiListener {
    fun onConnected()
    fun onDisconnected()
    fun onLine(line: String)
    fun onPromptUpdated(prompt: String)
    fun onChannelMessage(channel: String, message: String)
    fun onMsdp(data: Map<String, String>)
    fun onNoteReceived(text: String)
    fun onTimerStateChanged()
    /**
     * secondsLeft is nullable, so implementations must handle a null countdown.
     */
    fun onReconnectStatus(secondsLeft: Int?)
}
