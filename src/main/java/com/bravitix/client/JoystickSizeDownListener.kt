package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The − button of the joystick size row: steps the size down through GameActivity.joystickSizeDown.
 */
class JoystickSizeDownListener(
    val seekBar: SeekBar,
    val label: TextView,
    val activity: GameActivity,
    val session: GameSession,
    val isLeft: Boolean,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.joystickSizeDown(seekBar, label, activity, session, isLeft, view)
    }
}
