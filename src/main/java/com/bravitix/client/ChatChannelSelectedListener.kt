/*
 * Loads the chat log for the channel picked in a spinner. The position's channel name and the
 * shared chat-tab lists, adapters and view go to the activity's channel loader.
 */
package com.bravitix.client

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class ChatChannelSelectedListener internal constructor(private val ignoreInitial: Ref.BooleanRef, private val channelNames: Array<String>, private val activity: GameActivity, private val logs: Map<String, MutableList<String>>, private val labelList: MutableList<String>, private val spinnerAdapter: ArrayAdapter<String>, private val msgAdapter: ChannelMessageAdapter, private val rv: RecyclerView) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Selections are skipped while the shared ignore flag is set.
        if (ignoreInitial.element) return
        GameActivity.buildChatTabLoadChannel(
                activity, logs, channelNames,
                labelList, spinnerAdapter, msgAdapter, rv,
                channelNames[position]
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
