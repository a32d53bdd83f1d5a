/*
 * Shows a list of plain strings in a RecyclerView, one code-built monospace TextView per row;
 * setMessages replaces the whole content and redraws every row.
 */
package com.bravitix.client

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelMessageAdapter : RecyclerView.Adapter<ChannelMessageAdapter.VH>() {

    /**
     * setMessages copies the elements into this list, so later edits to the caller's list don't
     * show up here.
     */
    private val messages = mutableListOf<String>()

    inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val tv = TextView(parent.context).apply {
            // Full width with wrapping height lets long lines wrap inside the list.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setTextColor(0xFFF1F1F1.toInt())
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setPadding(0, 2, 0, 2)
        }
        return VH(tv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.tv.text = messages[position]
    }

    override fun getItemCount() = messages.size

    fun setMessages(msgs: List<String>) {
        messages.clear()
        messages.addAll(msgs)
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
