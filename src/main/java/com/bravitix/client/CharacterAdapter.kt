/*
 * Binds Character entries into rows inflated from item_character and sends button taps to the
 * three callbacks given to the constructor. Each row checks SessionManager to show a dot for
 * characters that have a session and a darker background for the active one. The adapter reads the
 * caller's list directly, so the caller must notify it after changing that list.
 */
package com.bravitix.client

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CharacterAdapter(
    private val characters: List<Character>,
    private val onPlay: (Character) -> Unit,
    private val onEdit: (Int) -> Unit,
    private val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<CharacterAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val indicatorDot: View = v.findViewById(R.id.indicator_dot)
        val name:     TextView = v.findViewById(R.id.tv_char_name)
        val hostPort: TextView = v.findViewById(R.id.tv_host_port)
        val play:     Button   = v.findViewById(R.id.btn_play)
        val edit:     Button   = v.findViewById(R.id.btn_edit)
        val delete:   Button   = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_character, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Rows index straight into the caller's list, so its size must match what getItemCount
        // last reported.
        val c = characters[position]

        // Show MUD name if available, otherwise show character name
        val displayName = if (c.mudName.isNotEmpty()) {
            "${c.name} (${c.mudName})"
        } else {
            c.name
        }
        holder.name.text     = displayName
        holder.hostPort.text = "${c.host}:${c.port}"

        // Play passes the Character itself, while edit and delete pass the position captured at
        // this bind, so the caller must rebind after inserts or removals to keep those indices
        // right.
        holder.play.setOnClickListener   { onPlay(c) }
        holder.edit.setOnClickListener   { onEdit(position) }
        holder.delete.setOnClickListener { onDelete(position) }

        // Check if this character is connected
        val isConnected = SessionManager.getSessions().any {
            // A session matches only when name, host and port are all equal, so the same name on
            // another port counts as a different character.
            it.charName == c.name && it.host == c.host && it.port == c.port
        }

        // With no active session, the row is treated as inactive.
        val isActive = SessionManager.getActiveSession()?.let  {
            it.charName == c.name && it.host == c.host && it.port == c.port
        } ?: false

        // Every branch sets both the dot and the background, because recycled row views keep
        // whatever the previous binding left on them.
        if (isConnected) {
            // Show indicator dot
            holder.indicatorDot.visibility = View.VISIBLE

            // If this character is active, highlight the row
            if (isActive) {
                holder.itemView.setBackgroundColor(Color.parseColor("#2A2A2A"))
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            }
        } else {
            // Hide indicator dot for disconnected characters
            holder.indicatorDot.visibility = View.GONE
            // This reset clears the highlight a recycled view may carry from an active row.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun getItemCount() = characters.size
}
