// Stand-in for Tencent's MMKV key-value store, whose native library cannot load on the JVM that
// Robolectric runs on. Only the members that util.MMKVStore calls; the values are kept in one
// properties file under the app's files dir, written on every change.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {

    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Int): Boolean = put(key, value.toString())
    fun encode(key: String, value: Double): Boolean = put(key, value.toString())
    fun encode(key: String, value: Boolean): Boolean = put(key, value.toString())

    fun decodeString(key: String, defaultValue: String?): String? = values.getProperty(key) ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int): Int = values.getProperty(key)?.toIntOrNull() ?: defaultValue
    fun decodeDouble(key: String, defaultValue: Double): Double = values.getProperty(key)?.toDoubleOrNull() ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values.getProperty(key)?.toBoolean() ?: defaultValue

    fun containsKey(key: String): Boolean = values.containsKey(key)

    fun removeValueForKey(key: String) {
        values.remove(key)
        save()
    }

    private fun put(key: String, value: String?): Boolean {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        return save()
    }

    @Synchronized
    private fun save(): Boolean = runCatching {
        file.parentFile?.mkdirs()
        file.outputStream().use { values.store(it, null) }
    }.isSuccess

    companion object {
        private var rootDir: File? = null
        private var default: MMKV? = null

        /** Sets the folder under the app's files dir; returns it, as MMKV does. */
        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            if (dir != rootDir) default = null
            rootDir = dir
            return dir.absolutePath
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV {
            val dir = checkNotNull(rootDir) { "MMKV.initialize(context) must be called first" }
            return default ?: MMKV(File(dir, "mmkv.default")).also { default = it }
        }
    }
}
