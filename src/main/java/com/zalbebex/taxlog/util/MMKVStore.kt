/*
 * Typed key-value store over the app's SharedPreferences. init runs once from the Application;
 * doubles are kept as their raw long bits, so NaN defaults round-trip.
 */
package com.zalbebex.taxlog.util

import android.content.Context
import android.content.SharedPreferences

object MMKVStore {
    private const val PREFS_NAME = "taxlog_prefs"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getDouble(key: String, default: Double): Double =
        if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0L)) else default
    fun putDouble(key: String, value: Double) = prefs.edit().putLong(key, value.toRawBits()).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
