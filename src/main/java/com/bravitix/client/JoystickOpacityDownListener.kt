package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The − button of the joystick opacity row: steps the opacity down through GameActivity.joystickOpacityDown.
 */
class JoystickOpacityDownListener(
    val activity: GameActivity,
    val session: GameSession,
    val isLeft: Boolean,
    val seekBar: SeekBar,
    val label: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.joystickOpacityDown(activity, session, isLeft, seekBar, label, view)
    }
}
