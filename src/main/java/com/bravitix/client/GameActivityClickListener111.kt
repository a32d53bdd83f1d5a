package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The joystick position is fixed at construction, so every click passes that one position.
 */
class GameActivityClickListener111(
    val position: JoystickSizeStore.JoystickPosition,
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
    val seekBar: SeekBar,
    val textView: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda111(position, activity, session, flag, seekBar, textView, view)
    }
}
