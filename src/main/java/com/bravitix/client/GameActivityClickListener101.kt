package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Same shape as listener 100, but the clicked view goes to lambda101.
 */
class GameActivityClickListener101(
    val seekBar: SeekBar,
    val textView: TextView,
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda101(seekBar, textView, activity, session, flag, view)
    }
}
