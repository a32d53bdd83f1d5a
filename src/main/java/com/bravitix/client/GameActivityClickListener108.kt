package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Same field order as listener 106, forwarding instead to lambda108.
 */
class GameActivityClickListener108(
    val seekBar: SeekBar,
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
    val textView: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda108(seekBar, activity, session, flag, textView, view)
    }
}
