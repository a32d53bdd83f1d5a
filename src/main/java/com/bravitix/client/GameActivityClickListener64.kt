package com.bravitix.client

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

/**
 * The CustomChannel is fixed at construction; every click passes that same channel to lambda64.
 */
class GameActivityClickListener64(
    val text: EditText,
    val activity: GameActivity,
    val session: GameSession,
    val channel: CustomChannel,
    val adapter: CustomChannelAdapter,
    val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda64(text, activity, session, channel, adapter, dialog, view)
    }
}
