package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The Centre button of the joystick X offset row: the position is fixed at construction; clicks go to
 * GameActivity.joystickOffsetXCentre.
 */
class JoystickOffsetXCentreListener(
    val position: JoystickSizeStore.JoystickPosition,
    val activity: GameActivity,
    val session: GameSession,
    val isLeft: Boolean,
    val seekBar: SeekBar,
    val label: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.joystickOffsetXCentre(position, activity, session, isLeft, seekBar, label, view)
    }
}
