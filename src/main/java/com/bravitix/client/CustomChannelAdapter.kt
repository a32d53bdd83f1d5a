package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of the session's custom channels. The toggles get the channel key "custom_" + name; the
 * callers change the list and must notify the adapter afterwards.
 */
class CustomChannelAdapter(
    val session: GameSession,
    val onPopupToggle: (String, Boolean) -> Unit,
    val onNotifToggle: (String, Boolean) -> Unit,
    val onEdit: (CustomChannel) -> Unit,
    val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<CustomChannelAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val cbPopup: CheckBox = v.findViewById(R.id.cb_popup)
        val cbNotif: CheckBox = v.findViewById(R.id.cb_notif)
        val btnEdit: Button = v.findViewById(R.id.btn_edit)
        val btnDelete: Button = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_custom_channel, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = session.customChannels[position]
        val key = "custom_${ch.name}"
        holder.tvName.text = "${ch.name}  /${ch.patternString}/"
        // Clear listeners before setting values so binding doesn't fire the old callbacks
        holder.cbPopup.setOnCheckedChangeListener(null)
        holder.cbPopup.isChecked = key in session.popupChannels
        holder.cbPopup.setOnCheckedChangeListener { _, on -> onPopupToggle(key, on) }
        holder.cbNotif.setOnCheckedChangeListener(null)
        holder.cbNotif.isChecked = key in session.notifChannels
        holder.cbNotif.setOnCheckedChangeListener { _, on -> onNotifToggle(key, on) }
        holder.btnEdit.setOnClickListener { onEdit(ch) }
        // The position is read on click; a row already removed has none.
        holder.btnDelete.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onDelete(holder.adapterPosition)
        }
    }

    override fun getItemCount() = session.customChannels.size
}
