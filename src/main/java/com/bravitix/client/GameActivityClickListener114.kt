package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Like listener 111, the position is captured once; clicks go to lambda114.
 */
class GameActivityClickListener114(
    val position: JoystickSizeStore.JoystickPosition,
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
    val seekBar: SeekBar,
    val textView: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda114(position, activity, session, flag, seekBar, textView, view)
    }
}
