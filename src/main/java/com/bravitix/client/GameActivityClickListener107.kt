package com.bravitix.client

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Same field order as listener 102; only the target, lambda107, differs.
 */
class GameActivityClickListener107(
    val activity: GameActivity,
    val session: GameSession,
    val flag: Boolean,
    val seekBar: SeekBar,
    val textView: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda107(activity, session, flag, seekBar, textView, view)
    }
}
