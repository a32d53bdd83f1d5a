package com.bravitix.client

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

/**
 * Save of the edit-channel dialog. The CustomChannel is fixed at construction; every click passes that
 * same channel to GameActivity.saveEditedCustomChannel.
 */
class EditChannelSaveListener(
    val regexInput: EditText,
    val activity: GameActivity,
    val session: GameSession,
    val channel: CustomChannel,
    val adapter: CustomChannelAdapter,
    val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.saveEditedCustomChannel(regexInput, activity, session, channel, adapter, dialog, view)
    }
}
