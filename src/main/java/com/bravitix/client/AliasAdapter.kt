/*
 * Binds a list of aliases to RecyclerView rows, each showing the name, an enabled switch, and edit
 * and delete buttons. Row actions report back through callbacks: edits receive the alias itself,
 * while deletes and toggles receive the row's current adapter position. The adapter never changes
 * the list, so applying each change and notifying the adapter is up to the caller.
 */
package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AliasAdapter(
    val items: List<Alias>,
    val onEdit: (Alias) -> Unit,
    val onDelete: (Int) -> Unit,
    val onToggle: (Int, Boolean) -> Unit
) : RecyclerView.Adapter<AliasAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val swEnabled: Switch = itemView.findViewById(R.id.sw_enabled)
        val btnEdit: Button = itemView.findViewById(R.id.btn_edit)
        val btnDelete: Button = itemView.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_alias, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val alias = items[position]
        holder.tvName.text = alias.name
        // Clear the old listener first, so setting isChecked on a recycled row does not fire
        // onToggle with the new alias's value.
        holder.swEnabled.setOnCheckedChangeListener(null)
        holder.swEnabled.isChecked = alias.enabled
        // The position is read when the event happens rather than captured at bind time, because
        // rows can shift without rebinding; events on rows with NO_POSITION are ignored.
        holder.swEnabled.setOnCheckedChangeListener { _, checked -> if (holder.adapterPosition != RecyclerView.NO_POSITION) onToggle(holder.adapterPosition, checked) }
        holder.btnEdit.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) onEdit(items[holder.adapterPosition]) }
        holder.btnDelete.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) onDelete(holder.adapterPosition) }
    }

    override fun getItemCount() = items.size
}
