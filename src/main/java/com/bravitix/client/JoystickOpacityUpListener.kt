package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The + button of the joystick opacity row: steps the opacity up through GameActivity.joystickOpacityUp.
 */
class JoystickOpacityUpListener(
    val activity: GameActivity,
    val session: GameSession,
    val isLeft: Boolean,
    val seekBar: SeekBar,
    val label: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.joystickOpacityUp(activity, session, isLeft, seekBar, label, view)
    }
}
