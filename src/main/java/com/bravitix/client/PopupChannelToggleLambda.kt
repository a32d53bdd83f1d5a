/*
 * Adds or removes a channel name in the session's popup channels when its toggle changes, then
 * saves the settings each time.
 */
package com.bravitix.client

internal class PopupChannelToggleLambda(
    private val session: GameSession,
    private val activity: GameActivity
) : Function2<String, Boolean, Unit> {
    override fun invoke(chName: String, checked: Boolean) {
        val set = session.popupChannels
        if (checked) {
            set.add(chName)
        } else {
            set.remove(chName)
        }
        session.saveSettings(activity)
    }
}
