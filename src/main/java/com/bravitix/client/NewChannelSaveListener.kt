/*
 * Saves a new custom channel on click, passing the dialog's name and regex inputs, the dialog, its
 * adapter and save button with the clicked view to GameActivity.saveNewCustomChannel.
 */
package com.bravitix.client

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText

class NewChannelSaveListener(
    val nameInput: EditText,
    val regexInput: EditText,
    val activity: GameActivity,
    val session: GameSession,
    val dialog: AlertDialog,
    val adapter: CustomChannelAdapter,
    val saveButton: Button,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // No existing CustomChannel is passed, unlike EditChannelSaveListener.
        GameActivity.saveNewCustomChannel(nameInput, regexInput, activity, session, dialog, adapter, saveButton, view)
    }
}
