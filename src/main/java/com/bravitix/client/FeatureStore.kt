package com.bravitix.client

import android.content.Context

object FeatureStore {
    private const val PREFS = "ck_prefs"

    private fun key(charName: String, host: String, port: Int) = "features_${charName}_${host}_${port}"

    /** Every feature is on until a set has been saved; unknown names in the stored list are skipped. */
    fun load(ctx: Context, charName: String, host: String, port: Int): Set<GameFeature> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(charName, host, port), null)
            ?: return GameFeature.values().toSet()
        return raw.split(",").mapNotNull { name -> GameFeature.values().firstOrNull { it.name == name } }.toSet()
    }

    fun save(ctx: Context, charName: String, host: String, port: Int, features: Set<GameFeature>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key(charName, host, port), features.joinToString(",") { it.name }).apply()
    }
}
