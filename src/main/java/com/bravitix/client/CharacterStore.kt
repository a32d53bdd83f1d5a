/*
 * Saves the whole character list as one JSON array under "characters" in the shared "ck_prefs"
 * preferences and rebuilds it on load. Each save replaces the entire array.
 */
package com.bravitix.client

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CharacterStore {
    private const val PREFS = "ck_prefs"
    private const val KEY   = "characters"

    fun load(ctx: Context): MutableList<Character> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as "[]" and so yields an empty list.
        val json  = prefs.getString(KEY, "[]") ?: "[]"
        return try {
            val arr = JSONArray(json)
            mutableListOf<Character>().also { list ->
                for (i in 0 until arr.length()) {
                    // name and password are required, while host, port and mudName fall back to
                    // the same defaults the Character constructor uses.
                    val o = arr.getJSONObject(i)
                    list.add(Character(
                        name     = o.getString("name"),
                        password = o.getString("password"),
                        host     = o.optString("host", "game.example"),
                        port     = o.optInt("port", 8500),
                        mudName  = o.optString("mudName", "")
                    ))
                }
            }
        } catch (_: Exception) {
            // One malformed entry or a corrupt string discards every character, and the caller
            // gets an empty mutable list.
            mutableListOf()
        }
    }

    fun save(ctx: Context, characters: List<Character>) {
        val arr = JSONArray()
        characters.forEach { c ->
            arr.put(JSONObject().apply {
                put("name",     c.name)
                put("password", c.password)
                put("host",     c.host)
                put("port",     c.port)
                put("mudName",  c.mudName)
            })
        }
        // apply() writes in the background and fully overwrites the earlier array.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
