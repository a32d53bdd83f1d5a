package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TimerAdapter(
    val items: List<Timer>,
    val isRunning: (String) -> Boolean,
    val onStartStop: (Timer) -> Unit,
    val onEdit: (Timer) -> Unit,
    val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<TimerAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val tvInterval: TextView = v.findViewById(R.id.tv_interval)
        val btnStartStop: Button = v.findViewById(R.id.btn_startstop)
        val btnEdit: Button = v.findViewById(R.id.btn_edit)
        val btnDelete: Button = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_timer, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val timer = items[position]
        holder.tvName.text = timer.name
        // Only a type of exactly "repeat" gets the repeating label; any other type reads as
        // one-shot. For example, intervalSec 30 shows "every 30s (repeat)" or "once after 30s".
        holder.tvInterval.text = if (timer.type == "repeat") "every ${timer.intervalSec}s (repeat)" else "once after ${timer.intervalSec}s"

        // Start/Stop button
        holder.btnStartStop.text = if (isRunning(timer.id)) "Stop" else "Start"
        // The label reflects isRunning(timer.id) only at bind time and changes only when this row
        // is rebound.
        holder.btnStartStop.setOnClickListener {
            onStartStop(timer)
        }

        holder.btnEdit.setOnClickListener {
            onEdit(timer)
        }

        holder.btnDelete.setOnClickListener {
            // The position is read at click time rather than captured from bind, so it stays
            // current after rows above shift. While the row is being removed or the list refreshes
            // there is no position, and the tap is ignored.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onDelete(holder.adapterPosition)
        }
    }

    override fun getItemCount() = items.size
}
