package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter only reads items. Callers own every change and must notify the adapter afterwards.
 */
class TriggerAdapter(
    val items: List<Trigger>,
    val onEdit: (Trigger) -> Unit,
    val onDelete: (Int) -> Unit,
    val onToggle: (Int, Boolean) -> Unit
) : RecyclerView.Adapter<TriggerAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView   = v.findViewById(R.id.tv_name)
        val swEnabled: Switch  = v.findViewById(R.id.sw_enabled)
        val btnEdit: Button    = v.findViewById(R.id.btn_edit)
        val btnDelete: Button  = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_trigger, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = items[position]
        holder.tvName.text = t.name
        // Clear listener before setting value so binding doesn't fire the old callback
        holder.swEnabled.setOnCheckedChangeListener(null)
        holder.swEnabled.isChecked = t.enabled
        // This reports the position at change time and the new state. The items list is not
        // updated here.
        holder.swEnabled.setOnCheckedChangeListener { _, isChecked ->
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onToggle(holder.adapterPosition, isChecked)
        }
        holder.btnEdit.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) onEdit(items[holder.adapterPosition]) }
        // The position is read on click, so it follows moves since binding; a row being removed
        // or refreshed has none, and the tap is ignored.
        holder.btnDelete.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) onDelete(holder.adapterPosition) }
    }

    override fun getItemCount() = items.size
}
