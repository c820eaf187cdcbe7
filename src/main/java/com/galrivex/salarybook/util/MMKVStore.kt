package com.galrivex.salarybook.util

import com.tencent.mmkv.MMKV

/**
 * 键值存储入口：所有 store/ 与偏好读写都经由默认 MMKV 实例。
 * 读取时键不存在则返回调用方给的默认值。
 */
object MMKVStore {
    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun getString(key: String, default: String): String = kv.decodeString(key, default) ?: default
    fun getInt(key: String, default: Int = 0): Int = kv.decodeInt(key, default)
    fun getDouble(key: String, default: Double): Double = kv.decodeDouble(key, default)
    fun getBoolean(key: String, default: Boolean = false): Boolean = kv.decodeBool(key, default)

    fun putString(key: String, value: String) { kv.encode(key, value) }
    fun putInt(key: String, value: Int) { kv.encode(key, value) }
    fun putDouble(key: String, value: Double) { kv.encode(key, value) }
    fun putBoolean(key: String, value: Boolean) { kv.encode(key, value) }

    fun contains(key: String): Boolean = kv.containsKey(key)
    fun remove(key: String) = kv.removeValueForKey(key)
}
