package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The 100% button of the joystick size row: resets the size through GameActivity.joystickSizeReset.
 */
class JoystickSizeResetListener(
    val seekBar: SeekBar,
    val activity: GameActivity,
    val session: GameSession,
    val isLeft: Boolean,
    val label: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.joystickSizeReset(seekBar, activity, session, isLeft, label, view)
    }
}
