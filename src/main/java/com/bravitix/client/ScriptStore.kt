/*
 * Persists each character's aliases, triggers, timers and variables as one JSON string in private
 * shared preferences, and rebuilds them into ScriptData. save writes the four arrays under a key
 * built from the character name and optional suffix, and load reads that same key back, so both
 * calls must get the same charName and keySuffix. A missing entry or any parse error yields an
 * empty ScriptData rather than a partial one.
 */
package com.bravitix.client

import android.content.Context
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object ScriptStore {
    private const val PREFS = "ck_prefs"

    /**
     * With charName "Hero" and suffix "pvp" the key is tools_Hero_pvp, while an empty suffix gives
     * tools_Hero.
     */
    private fun key(charName: String, keySuffix: String = "") = if (keySuffix.isNotEmpty()) "tools_${charName}_${keySuffix}" else "tools_$charName"

    fun load(ctx: Context, charName: String, keySuffix: String = ""): ScriptData {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If nothing was ever saved under this key, an empty ScriptData is returned without
        // parsing anything.
        val raw = prefs.getString(key(charName, keySuffix), null) ?: return ScriptData()
        // Any exception, such as invalid JSON or a required field missing from a single entry,
        // discards everything read so far and returns an empty ScriptData.
        return try {
            val obj = JSONObject(raw)
            // The lists are CopyOnWriteArrayList, so code iterating them works on a stable
            // snapshot while other code adds or removes entries.
            val aliases    = CopyOnWriteArrayList<Alias>()
            val triggers   = CopyOnWriteArrayList<Trigger>()
            val timers     = CopyOnWriteArrayList<Timer>()
            val variables  = CopyOnWriteArrayList<Variable>()

            val aArr = obj.optJSONArray("aliases") ?: JSONArray()
            for (i in 0 until aArr.length()) {
                val a = aArr.getJSONObject(i)
                // An entry without an id gets a new random UUID on every load until it is saved
                // again. name, alias and commands are required, and enabled defaults to true.
                aliases.add(Alias(
                    id       = a.optString("id", UUID.randomUUID().toString()),
                    name     = a.getString("name"),
                    alias    = a.getString("alias"),
                    commands = a.getString("commands"),
                    enabled  = a.optBoolean("enabled", true)
                ))
            }
            val tArr = obj.optJSONArray("triggers") ?: JSONArray()
            for (i in 0 until tArr.length()) {
                val t = tArr.getJSONObject(i)
                // pattern and commands are required. When absent, caseSensitive and isRegex
                // default to false and enabled defaults to true.
                triggers.add(Trigger(
                    id            = t.optString("id", UUID.randomUUID().toString()),
                    name          = t.getString("name"),
                    pattern       = t.getString("pattern"),
                    commands      = t.getString("commands"),
                    enabled       = t.optBoolean("enabled", true),
                    caseSensitive = t.optBoolean("caseSensitive", false),
                    isRegex       = t.optBoolean("isRegex", false)
                ))
            }
            val mArr = obj.optJSONArray("timers") ?: JSONArray()
            for (i in 0 until mArr.length()) {
                val m = mArr.getJSONObject(i)
                // intervalSec must be present as an integer, and a missing type falls back to
                // "repeat".
                timers.add(Timer(
                    id           = m.optString("id", UUID.randomUUID().toString()),
                    name         = m.getString("name"),
                    intervalSec  = m.getInt("intervalSec"),
                    type         = m.optString("type", "repeat"),
                    commands     = m.getString("commands")
                ))
            }
            val vArr = obj.optJSONArray("variables") ?: JSONArray()
            for (i in 0 until vArr.length()) {
                val v = vArr.getJSONObject(i)
                variables.add(Variable(
                    id    = v.optString("id", UUID.randomUUID().toString()),
                    name  = v.getString("name"),
                    value = v.getString("value")
                ))
            }
            ScriptData(aliases, triggers, timers, variables)
        } catch (_: Exception) { ScriptData() }
    }

    /**
     * Rewrites the whole set each time, replacing whatever was stored under the key. The field
     * names match the ones load reads, so every field survives a save followed by a load.
     */
    fun save(ctx: Context, charName: String, data: ScriptData, keySuffix: String = "") {
        val aArr = JSONArray()
        data.aliases.forEach { a ->
            aArr.put(JSONObject().apply {
                put("id", a.id); put("name", a.name); put("alias", a.alias)
                put("commands", a.commands); put("enabled", a.enabled)
            })
        }
        val tArr = JSONArray()
        data.triggers.forEach { t ->
            tArr.put(JSONObject().apply {
                put("id", t.id); put("name", t.name); put("pattern", t.pattern)
                put("commands", t.commands); put("enabled", t.enabled)
                put("caseSensitive", t.caseSensitive); put("isRegex", t.isRegex)
            })
        }
        val mArr = JSONArray()
        data.timers.forEach { m ->
            mArr.put(JSONObject().apply {
                put("id", m.id); put("name", m.name); put("intervalSec", m.intervalSec)
                put("type", m.type); put("commands", m.commands)
            })
        }
        val vArr = JSONArray()
        data.variables.forEach { v ->
            vArr.put(JSONObject().apply {
                put("id", v.id); put("name", v.name); put("value", v.value)
            })
        }
        val obj = JSONObject().apply { put("aliases", aArr); put("triggers", tArr); put("timers", mArr); put("variables", vArr) }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a load right after save already sees the new string.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key(charName, keySuffix), obj.toString()).apply()
    }
}
