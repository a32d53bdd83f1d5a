/*
 * Applies seek-bar moves made by the user as a joystick size multiplier. The value is stored per
 * character, host, port and side, then set on the matching wheel, shown as a percentage and
 * redrawn.
 */
package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView

class JoystickSizeSeekBarListener(private val activity: GameActivity, private val session: GameSession, private val isLeft: Boolean, private val sizeValueLabel: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        // Progress 150 gives a multiplier of 1.5 and the label "150%".
        val s = progress / 100f
        JoystickSizeStore.saveSize(activity, session.charName, session.host, session.port, isLeft, s)
        val jw: JoystickWheel = if (isLeft) activity.joystickLeft else activity.joystickRight
        jw.sizeMultiplier = s
        sizeValueLabel.text = "${(s * 100).toInt()}%"
        jw.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
