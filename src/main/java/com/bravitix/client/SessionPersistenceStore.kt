package com.bravitix.client

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists and restores account sessions (character credentials + connection info) to/from
 * SharedPreferences.
 */
object SessionPersistenceStore {

    /**
     * Defaults mirror the fallbacks in load; change both together so entries lacking host, port or
     * mud_name restore identically.
     */
    data class SavedSession(
        val name: String,
        val password: String,
        val host: String = "game.example",
        val port: Int = 8500,
        val mudName: String = ""
    )

    private const val PREFS_NAME = "ck_prefs"
    private const val KEY_SESSIONS = "sessions_list"
    private const val KEY_ACTIVE_INDEX = "active_session_index"

    /** Serialize [sessions] to JSON and save, along with which index was active. */
    fun save(ctx: Context, sessions: List<GameSession>, activeIndex: Int) {
        val arr = JSONArray()
        sessions.forEach { s ->
            // Don't persist anonymous sessions.
            if (s.charName.startsWith("Anonymous_")) return@forEach
            val o = JSONObject()
            o.put("name", s.charName)
            o.put("password", s.charPassword)
            o.put("host", s.host)
            o.put("port", s.port)
            o.put("mud_name", s.mudName)
            arr.put(o)
        }
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putString(KEY_SESSIONS, arr.toString())
            // The index counts saved sessions only, so anonymous ones before it don't shift it.
            putInt(KEY_ACTIVE_INDEX, sessions.filterNot { it.charName.startsWith("Anonymous_") }.indexOf(sessions.getOrNull(activeIndex)))
            // apply() writes to disk asynchronously, but a later load in the same process sees the
            // new values.
            apply()
        }
    }

    /**
     * Load previously-saved sessions. Returns an empty list if none saved or on parse error.
     * The second element of the pair is the saved active session index (or -1 if none stored).
     */
    fun load(ctx: Context): Pair<List<SavedSession>, Int> {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default covers a missing key; the elvis covers a null return.
        val json = prefs.getString(KEY_SESSIONS, "[]") ?: "[]"
        val activeIndex = prefs.getInt(KEY_ACTIVE_INDEX, -1)
        return try {
            val arr = JSONArray(json)
            // Each entry parses separately, so one missing name or password is dropped while the
            // rest still load.
            val list = (0 until arr.length()).mapNotNull { idx ->
                try {
                    val o = arr.getJSONObject(idx)
                    SavedSession(
                        name = o.getString("name"),
                        password = o.getString("password"),
                        host = o.optString("host", "game.example"),
                        port = o.optInt("port", 8500),
                        mudName = o.optString("mud_name", "")
                    )
                } catch (_: Exception) { null }
            }
            Pair(list, activeIndex)
        } catch (_: Exception) {
            // Unparseable JSON also discards the stored index, so callers never get an index
            // without a list.
            Pair(emptyList(), -1)
        }
    }

    /** Remove all saved sessions. */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            remove(KEY_SESSIONS)
            remove(KEY_ACTIVE_INDEX)
            apply()
        }
    }
}
