/*
 * Keeps each character's custom channel list as one JSON object in the "ck_prefs" preferences, the
 * same file CharacterStore uses. save serializes the list under a key built by key(), and load
 * parses it back from that key. Both methods must be given the same charName and keySuffix to
 * reach the same entry.
 */
package com.bravitix.client

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ChannelStore {

    private const val PREFS = "ck_prefs"

    /**
     * key("Hero") gives "custom_channels_Hero" and key("Hero", "b") gives
     * "custom_channels_Hero_b"; nothing is escaped, so charName "Hero_b" with no suffix lands on
     * that same key.
     */
    private fun key(charName: String, keySuffix: String = ""): String {
        val suffix = if (keySuffix.isNotEmpty()) "_$keySuffix" else ""
        return "custom_channels_${charName}$suffix"
    }

    fun load(ctx: Context, charName: String, keySuffix: String = ""): List<CustomChannel> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A key that was never saved gives an empty list, not an error.
        val json = prefs.getString(key(charName, keySuffix), null) ?: return emptyList()
        return try {
            val obj = JSONObject(json)
            val arr = obj.getJSONArray("customChannels")
            val list = mutableListOf<CustomChannel>()
            for (i in 0 until arr.length()) {
                val ch = arr.getJSONObject(i)
                // id, name, patternString and createdAt must be present or the entry throws, while
                // a missing enabled defaults to true.
                list.add(CustomChannel(
                    id = ch.getString("id"),
                    name = ch.getString("name"),
                    patternString = ch.getString("patternString"),
                    createdAt = ch.getLong("createdAt"),
                    enabled = ch.optBoolean("enabled", true)
                ))
            }
            list
        } catch (_: Exception) {
            // Any parse failure drops the whole list, not just the bad entry.
            emptyList()
        }
    }

    fun save(ctx: Context, charName: String, channels: List<CustomChannel>, keySuffix: String = "") {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = JSONArray()
        channels.forEach { ch ->
            arr.put(JSONObject().apply {
                put("id", ch.id)
                put("name", ch.name)
                put("patternString", ch.patternString)
                put("createdAt", ch.createdAt)
                put("enabled", ch.enabled)
            })
        }
        val obj = JSONObject().apply { put("customChannels", arr) }
        // This overwrites the earlier list for the key; an empty list is stored as an empty array
        // rather than removed, and apply() writes in the background.
        prefs.edit().putString(key(charName, keySuffix), obj.toString()).apply()
    }
}
