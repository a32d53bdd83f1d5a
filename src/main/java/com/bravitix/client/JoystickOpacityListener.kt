/*
 * Handles the opacity seek bar for one joystick. User changes are saved per character and server
 * as progress divided by 100, then applied to the view, shown as a percentage and redrawn.
 */
package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView

class JoystickOpacityListener(
    private val activity: GameActivity,
    private val session: GameSession,
    private val isLeft: Boolean,
    private val opacityValueLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // For example, progress 75 gives opacity 0.75, while the label reads 75%.
            val opacity = progress / 100f
            JoystickSizeStore.saveOpacity(activity, session.charName, session.host, session.port, isLeft, opacity)
            val target = if (isLeft) activity.joystickLeft else activity.joystickRight
            target.opacity = opacity
            opacityValueLabel.text = "$progress%"
            target.invalidate()
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
