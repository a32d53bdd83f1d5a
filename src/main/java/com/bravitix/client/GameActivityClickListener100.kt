package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Forwards its captured values, in constructor order, plus the clicked view to lambda100.
 */
class GameActivityClickListener100(
    val seekBar: SeekBar,
    val textView: TextView,
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda100(seekBar, textView, activity, session, flag, view)
    }
}
