/*
 * Handles the horizontal offset seek bar for one joystick. Only user changes act: the progress
 * becomes a signed offset, which is merged into the stored position for this character and server,
 * applied to the view, shown in the label and then redrawn.
 */
package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView

class JoystickOffsetXListener(
    private val activity: GameActivity,
    private val session: GameSession,
    private val isLeft: Boolean,
    private val xValueLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // The seek bar is centred at 200, giving a signed offset
            val offset = progress - 200
            // Loading first keeps the stored offsetY and replaces only offsetX; for example,
            // progress 150 saves -50.
            val current = JoystickSizeStore.loadPosition(activity, session.charName, session.host, session.port, isLeft)
            JoystickSizeStore.savePosition(activity, session.charName, session.host, session.port, isLeft, current.copy(offsetX = offset.toFloat()))
            val target = if (isLeft) activity.joystickLeft else activity.joystickRight
            target.positionOffsetX = offset.toFloat()
            xValueLabel.text = offset.toString()
            target.invalidate()
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
