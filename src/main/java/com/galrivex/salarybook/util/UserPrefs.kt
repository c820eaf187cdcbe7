package com.galrivex.salarybook.util

/** 登录用户信息：访问令牌、手机号、昵称。 */
object UserPrefs {
    private const val KEY_TOKEN = "user_access_token"
    private const val KEY_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"

    fun getAccessToken(): String = MMKVStore.getString(KEY_TOKEN, "")

    fun isLoggedIn(): Boolean = getAccessToken().isNotEmpty()

    fun getUserPhone(): String = MMKVStore.getString(KEY_PHONE, "")

    fun getNickname(): String = MMKVStore.getString(KEY_NICKNAME, "")

    /** 登录成功后保存 */
    fun saveLogin(token: String, phone: String, nickname: String?) {
        MMKVStore.putString(KEY_TOKEN, token)
        MMKVStore.putString(KEY_PHONE, phone)
        MMKVStore.putString(KEY_NICKNAME, nickname.orEmpty())
    }

    fun clear() {
        MMKVStore.remove(KEY_TOKEN)
        MMKVStore.remove(KEY_PHONE)
        MMKVStore.remove(KEY_NICKNAME)
    }

    /** 13812345678 → 138****5678；不足 7 位原样返回 */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)
}
