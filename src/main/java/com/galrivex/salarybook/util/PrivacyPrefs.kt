package com.galrivex.salarybook.util

/** 隐私政策同意状态：同意后启动页不再弹出隐私引导。 */
object PrivacyPrefs {
    private const val KEY_AGREED = "privacy_agreed"

    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_AGREED, false)

    fun markAgreed() = MMKVStore.putBoolean(KEY_AGREED, true)
}
