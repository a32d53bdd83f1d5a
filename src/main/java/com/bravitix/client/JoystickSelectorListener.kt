package com.bravitix.client

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/**
 * Three Ref holders share one type, so swapping any of them in the call compiles silently; keep
 * their positions fixed.
 */
class JoystickSelectorListener(
    val currentJoystick: Ref.ObjectRef<*>,
    val leftButton: Button,
    val activity: GameActivity,
    val rightButton: Button,
    val wheelSection: LinearLayout,
    val session: GameSession,
    val pair: Ref.ObjectRef<*>,
    val dp: Float,
    val segmentButtons: Ref.ObjectRef<*>,
    val pointSpinner: Spinner,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.selectJoystick(currentJoystick, leftButton, activity, rightButton, wheelSection, session, pair, dp, segmentButtons, pointSpinner, view)
    }
}
