/*
 * The signed-in account, kept in MMKVStore. Logged in means a phone number is stored.
 */
package com.zalbebex.taxlog.util

object UserPrefs {
    private const val KEY_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"

    /**
     * This is read from storage on every access, so saving an empty phone counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = getUserPhone().isNotEmpty()

    fun getUserPhone(): String = MMKVStore.getString(KEY_PHONE, "")
    fun getNickname(): String = MMKVStore.getString(KEY_NICKNAME, "")

    /**
     * Both keys are written every time, so leaving out nickname replaces a stored one with an
     * empty string.
     */
    fun saveLogin(phone: String, nickname: String = "") {
        MMKVStore.putString(KEY_PHONE, phone)
        MMKVStore.putString(KEY_NICKNAME, nickname)
    }

    /**
     * Once both keys are removed, both getters return their empty defaults.
     */
    fun clear() {
        MMKVStore.remove(KEY_PHONE)
        MMKVStore.remove(KEY_NICKNAME)
    }

    /** 13812345678 → 138****5678；不足 7 位原样返回。 */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)
}
