/*
 * Stores the left and right joystick layouts for each character and server as JSON strings in the
 * "ck_prefs" SharedPreferences file, which is separate from the file JoystickSizeStore uses. Each
 * side is an object with an "enabled" flag and a "points" array of JoystickPoint entries. loadPair
 * reads both sides through loadConfig, which pads or trims a parsed list to exactly eight points.
 * savePair writes both sides through saveConfig, and deletePair removes both keys in one edit.
 */
package com.bravitix.client

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object JoystickStore {
    private const val PREFS = "ck_prefs"

    /**
     * Keys differ only in the side word, e.g. "joystick_left_Hero_srv_23" and
     * "joystick_right_Hero_srv_23".
     */
    private fun leftKey(charName: String, host: String, port: Int) =
        "joystick_left_${charName}_${host}_${port}"

    private fun rightKey(charName: String, host: String, port: Int) =
        "joystick_right_${charName}_${host}_${port}"

    fun loadPair(
        ctx: Context,
        charName: String,
        host: String = "game.example",
        port: Int = 8500
    ): JoystickPair {
        val left = loadConfig(ctx, leftKey(charName, host, port))
        val right = loadConfig(ctx, rightKey(charName, host, port))
        return JoystickPair(left, right)
    }

    fun savePair(
        ctx: Context,
        charName: String,
        host: String = "game.example",
        port: Int = 8500,
        pair: JoystickPair
    ) {
        saveConfig(ctx, leftKey(charName, host, port), pair.left)
        saveConfig(ctx, rightKey(charName, host, port), pair.right)
    }

    private fun loadConfig(ctx: Context, key: String): JoystickConfig {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(key, null) ?: return JoystickConfig()
        return try {
            val obj = JSONObject(json)
            val enabled = obj.optBoolean("enabled", false)
            // A missing "points" array is treated as empty and then padded below.
            val pointsArr = obj.optJSONArray("points") ?: JSONArray()
            val points = mutableListOf<JoystickPoint>()
            for (i in 0 until pointsArr.length()) {
                // getJSONObject throws if an entry is not an object, and the catch then discards
                // the whole side, enabled flag included.
                val p = pointsArr.getJSONObject(i)
                points.add(
                    JoystickPoint(
                        position = p.optInt("position", i + 1),
                        name = p.optString("name", ""),
                        command = p.optString("command", "")
                    )
                )
            }
            // Fill to 8
            while (points.size < 8) {
                // Padding is numbered by list size: with five stored points, positions 6, 7 and 8
                // are added with empty name and command.
                points.add(JoystickPoint(points.size + 1))
            }
            // More than eight stored points are cut to the first eight.
            JoystickConfig(enabled = enabled, points = points.take(8))
        } catch (_: Exception) {
            JoystickConfig()
        }
    }

    /**
     * All points are written, however many; only loadConfig enforces the count of eight.
     */
    private fun saveConfig(ctx: Context, key: String, config: JoystickConfig) {
        val pointsArr = JSONArray()
        for (p in config.points) {
            val obj = JSONObject()
            obj.put("position", p.position)
            obj.put("name", p.name)
            obj.put("command", p.command)
            pointsArr.put(obj)
        }
        val obj = JSONObject()
        obj.put("enabled", config.enabled)
        obj.put("points", pointsArr)

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(key, obj.toString()).apply()
    }

    fun deletePair(ctx: Context, charName: String, host: String = "game.example", port: Int = 8500) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(leftKey(charName, host, port))
            .remove(rightKey(charName, host, port))
            .apply()
    }
}
