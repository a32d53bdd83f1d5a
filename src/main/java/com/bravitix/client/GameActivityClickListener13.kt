package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Three EditTexts and three Switches share types, so swapping any pair in the call compiles but
 * passes the wrong widget.
 */
class GameActivityClickListener13(
    val firstText: EditText,
    val secondText: EditText,
    val activity: GameActivity,
    val ref: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val thirdText: EditText,
    val firstToggle: Switch,
    val secondToggle: Switch,
    val thirdToggle: Switch,
    val layout: LinearLayout,
    val recyclerView: RecyclerView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda13(firstText, secondText, activity, ref, engine, thirdText, firstToggle, secondToggle, thirdToggle, layout, recyclerView, view)
    }
}
