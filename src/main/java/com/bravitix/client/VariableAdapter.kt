package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter only reads items. Callers own every change and must notify the adapter afterwards.
 */
class VariableAdapter(
    val items: List<Variable>,
    val onEdit: (Variable) -> Unit,
    val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<VariableAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val tvValue: TextView = v.findViewById(R.id.tv_value)
        val btnEdit: Button = v.findViewById(R.id.btn_edit)
        val btnDelete: Button = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_variable, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val v = items[position]
        holder.tvName.text = "@${v.name}"
        holder.tvValue.text = v.value
        holder.btnEdit.setOnClickListener { onEdit(v) }
        // The position is read on click, so it follows moves since binding.
        holder.btnDelete.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) onDelete(holder.adapterPosition) }
    }

    override fun getItemCount() = items.size
}
