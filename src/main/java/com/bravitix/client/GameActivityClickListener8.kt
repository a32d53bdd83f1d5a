package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * The radio button sits between the EditTexts and the activity, and the call must follow this
 * exact order.
 */
class GameActivityClickListener8(
    val firstText: EditText,
    val secondText: EditText,
    val radioButton: RadioButton,
    val activity: GameActivity,
    val ref: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val thirdText: EditText,
    val layout: LinearLayout,
    val recyclerView: RecyclerView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda8(firstText, secondText, radioButton, activity, ref, engine, thirdText, layout, recyclerView, view)
    }
}
