/*
 * Shows each game session as a row in a drawer and passes taps to callbacks supplied by the owner.
 * Every count and bind asks SessionManager for a fresh copy of the session list, and the
 * getActiveIndex callback decides which row is active. A change in either one appears only after
 * the owner tells the adapter to refresh.
 */
package com.bravitix.client

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SessionDrawerAdapter(
    private val getActiveIndex: () -> Int,
    private val onSwitch: (Int) -> Unit,
    private val onClose: (Int) -> Unit
) : RecyclerView.Adapter<SessionDrawerAdapter.SessionViewHolder>() {

    /**
     * Returns a copy taken from SessionManager, so the list can differ between getItemCount and a
     * later bind if sessions closed in between.
     */
    private fun getSessions(): List<GameSession> =
        SessionManager.getSessions()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        return SessionViewHolder(parent)
    }

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        try {
            val sessions = getSessions()
            // This bounds check covers that gap: a position past the end of the current copy is
            // skipped, and the row keeps its old content.
            if (position < 0 || position >= sessions.size) return
            holder.bind(position, sessions[position])
        } catch (e: Exception) {
            Log.e("SessionDrawerAdapter", "Exception in onBindViewHolder($position)", e)
        }
    }

    override fun getItemCount(): Int = getSessions().size

    inner class SessionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false)
    ) {
        private val statusDot: TextView = itemView.findViewById(R.id.tv_status_dot)
        private val nameView: TextView = itemView.findViewById(R.id.tv_session_name)
        private val hostPortView: TextView = itemView.findViewById(R.id.tv_host_port)
        private val closeBtn: Button = itemView.findViewById(R.id.btn_session_close)

        fun bind(index: Int, session: GameSession) {
            try {
                // An active row gets a gold bold name and other rows a light, normal one. The dot
                // is red for a disconnected session and green otherwise.
                val isActive = index == getActiveIndex()
                // Status dot
                statusDot.setTextColor(when {
                    session.connection.isDisconnected -> 0xFFCC4444.toInt()
                    else -> 0xFF22DD22.toInt()
                })
                // Name
                nameView.text = session.charName
                nameView.setTextColor(if (isActive) 0xFFD4AF37.toInt() else 0xFFF1F1F1.toInt())
                nameView.setTypeface(null, if (isActive) Typeface.BOLD else Typeface.NORMAL)
                // Host:Port
                hostPortView.text = "${session.host}:${session.port}"
                hostPortView.setTextColor(Color.parseColor("#888888"))
                // Click handlers
                itemView.setOnClickListener { onSwitch(index) }
                closeBtn.setOnClickListener { onClose(index) }
            } catch (e: Exception) {
                Log.e("SessionDrawerAdapter", "CRITICAL: Exception in bind($index)", e)
                throw e
            }
        }
    }
}
