/*
 * Persists per-joystick display settings (size, screen offset, opacity, orb flag, visual style and
 * font size) in the "bravitix_prefs" SharedPreferences file. Every key combines a setting-and-side
 * prefix with the character name, host and port. So each character on each server, and each of the
 * left and right joysticks, keeps its own values. Each loader returns a fixed default when nothing
 * is stored, and the offset and style loaders also fall back to defaults when stored text cannot
 * be parsed. Saves use apply(), which updates the in-memory preferences at once and writes to disk
 * in the background.
 */
package com.bravitix.client

import android.content.Context
import org.json.JSONObject

object JoystickSizeStore {
    private const val PREFS = "bravitix_prefs"

    /**
     * Joins the four parts with underscores, e.g. prefix "joystick_size_left", character "Hero",
     * host "srv" and port 23 give "joystick_size_left_Hero_srv_23".
     */
    private fun buildKey(charName: String, host: String, port: Int, prefix: String): String {
        return "${prefix}_${charName}_${host}_${port}"
    }

    // ── size ─────────────────────────────────────────────────────────────────

    fun loadSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Float {
        // A joystick with no saved size loads as 1.0.
        val key = buildKey(charName, host, port, if (isLeft) "joystick_size_left" else "joystick_size_right")
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat(key, 1.0f)
    }

    fun saveSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, size: Float) {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_size_left" else "joystick_size_right")
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The value is written as given with no range check, so any float the caller passes is
        // stored.
        prefs.edit().putFloat(key, size).apply()
    }

    // ── position ─────────────────────────────────────────────────────────────

    data class JoystickPosition(val offsetX: Float = 0f, val offsetY: Float = 0f)

    /**
     * Offsets are stored as one JSON string rather than two floats; an absent key yields a zero
     * offset before any parsing.
     */
    fun loadPosition(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): JoystickPosition {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_position_left" else "joystick_position_right")
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key, null) ?: return JoystickPosition()
        /**
         * A missing or non-numeric field reads as 0, and text that is not a JSON object throws
         * into the catch, so either way a usable position comes back.
         */
        return try {
            val obj = JSONObject(json)
            JoystickPosition(
                offsetX = obj.optDouble("offsetX", 0.0).toFloat(),
                offsetY = obj.optDouble("offsetY", 0.0).toFloat()
            )
        } catch (_: Exception) {
            JoystickPosition()
        }
    }

    fun savePosition(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, position: JoystickPosition) {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_position_left" else "joystick_position_right")
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Floats are widened to Double so they are written as JSON numbers that optDouble in
        // loadPosition reads back.
        val json = JSONObject().apply {
            put("offsetX", position.offsetX.toDouble())
            put("offsetY", position.offsetY.toDouble())
        }
        prefs.edit().putString(key, json.toString()).apply()
    }

    // ── opacity ──────────────────────────────────────────────────────────────

    fun loadOpacity(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Float {
        // Unsaved opacity defaults to 0.3.
        val key = buildKey(charName, host, port, if (isLeft) "joystick_opacity_left" else "joystick_opacity_right")
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat(key, 0.3f)
    }

    fun saveOpacity(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, opacity: Float) {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_opacity_left" else "joystick_opacity_right")
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putFloat(key, opacity).apply()
    }

    // ── orb style ────────────────────────────────────────────────────────────

    fun loadOrbStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Boolean {
        // This flag lives under its own key, independent of the JoystickStyle value saved by
        // saveStyle, including GLOSSY_ORB.
        val key = buildKey(charName, host, port, if (isLeft) "joystick_orb_style_left" else "joystick_orb_style_right")
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(key, false)
    }

    fun saveOrbStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, enabled: Boolean) {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_orb_style_left" else "joystick_orb_style_right")
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, enabled).apply()
    }

    // ── joystick style ───────────────────────────────────────────────────────

    enum class JoystickStyle {
        /**
         * Constants are persisted by name, so renaming or removing one makes previously saved
         * values fail valueOf and load as CLASSIC.
         */
        MINIMALIST, GLOSSY_ORB, RADAR, WARP_GATE, CLASSIC
    }

    fun loadStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): JoystickStyle {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_style_left" else "joystick_style_right")
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default covers an absent key; the elvis only guards the platform-typed result of
        // getString.
        val styleName = prefs.getString(key, JoystickStyle.CLASSIC.name) ?: JoystickStyle.CLASSIC.name
        return try {
            JoystickStyle.valueOf(styleName)
        } catch (e: Exception) {
            JoystickStyle.CLASSIC
        }
    }

    fun saveStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, style: JoystickStyle) {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_style_left" else "joystick_style_right")
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, style.name).apply()
    }

    // ── font size ────────────────────────────────────────────────────────────

    fun loadFontSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Float {
        // Unsaved font size defaults to 26.
        val key = buildKey(charName, host, port, if (isLeft) "joystick_font_size_left" else "joystick_font_size_right")
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat(key, 26f)
    }

    fun saveFontSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, fontSize: Float) {
        val key = buildKey(charName, host, port, if (isLeft) "joystick_font_size_left" else "joystick_font_size_right")
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putFloat(key, fontSize).apply()
    }
}
