package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Seek bar leads and text view trails; the call's order must match lambda106's parameters.
 */
class GameActivityClickListener106(
    val seekBar: SeekBar,
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
    val textView: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda106(seekBar, activity, session, flag, textView, view)
    }
}
