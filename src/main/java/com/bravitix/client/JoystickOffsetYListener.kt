/*
 * Handles the vertical offset seek bar for one joystick. Only user changes act: the progress
 * becomes a signed offset, which is merged into the stored position for this character and server,
 * applied to the view, shown in the label and then redrawn.
 */
package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView

class JoystickOffsetYListener(
    private val activity: GameActivity,
    private val session: GameSession,
    private val isLeft: Boolean,
    private val yValueLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // The seek bar is centred at 200, giving a signed offset
            val offset = progress - 200
            // Loading first keeps the stored offsetX and replaces only offsetY; for example,
            // progress 260 saves 60.
            val current = JoystickSizeStore.loadPosition(activity, session.charName, session.host, session.port, isLeft)
            JoystickSizeStore.savePosition(activity, session.charName, session.host, session.port, isLeft, current.copy(offsetY = offset.toFloat()))
            val target = if (isLeft) activity.joystickLeft else activity.joystickRight
            target.positionOffsetY = offset.toFloat()
            yValueLabel.text = offset.toString()
            target.invalidate()
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
