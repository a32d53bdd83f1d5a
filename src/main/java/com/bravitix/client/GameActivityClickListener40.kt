package com.bravitix.client

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText

/**
 * The two EditTexts share a type, so swapping them in the call compiles but crosses their
 * contents.
 */
class GameActivityClickListener40(
    val firstText: EditText,
    val secondText: EditText,
    val activity: GameActivity,
    val session: GameSession,
    val dialog: AlertDialog,
    val adapter: CustomChannelAdapter,
    val button: Button,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda40(firstText, secondText, activity, session, dialog, adapter, button, view)
    }
}
