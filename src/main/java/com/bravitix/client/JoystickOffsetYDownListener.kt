package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The − button of the joystick Y offset row: steps the offset down through GameActivity.joystickOffsetYDown.
 */
class JoystickOffsetYDownListener(
    val seekBar: SeekBar,
    val activity: GameActivity,
    val session: GameSession,
    val isLeft: Boolean,
    val label: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.joystickOffsetYDown(seekBar, activity, session, isLeft, label, view)
    }
}
