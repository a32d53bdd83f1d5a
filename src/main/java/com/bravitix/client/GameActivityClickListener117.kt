package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * The three EditText fields share a type, so swapping them in the call would still compile; keep
 * their order.
 */
class GameActivityClickListener117(
    val firstText: EditText,
    val secondText: EditText,
    val activity: GameActivity,
    val ref: Ref.ObjectRef<*>,
    val engine: ScriptEngine,
    val thirdText: EditText,
    val toggle: Switch,
    val layout: LinearLayout,
    val recyclerView: RecyclerView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        GameActivity.lambda117(firstText, secondText, activity, ref, engine, thirdText, toggle, layout, recyclerView, view)
    }
}
