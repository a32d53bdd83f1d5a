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
class GameActivityClickListener93(
    val firstRef: Ref.ObjectRef<*>,
    val firstButton: Button,
    val activity: GameActivity,
    val secondButton: Button,
    val layout: LinearLayout,
    val session: GameSession,
    val secondRef: Ref.ObjectRef<*>,
    val value: Float,
    val thirdRef: Ref.ObjectRef<*>,
    val spinner: Spinner,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda93(firstRef, firstButton, activity, secondButton, layout, session, secondRef, value, thirdRef, spinner, view)
    }
}
