package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Activity, session and flag come first here, and the call must keep this order.
 */
class GameActivityClickListener102(
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
    val seekBar: SeekBar,
    val textView: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda102(activity, session, flag, seekBar, textView, view)
    }
}
