package com.galrivex.salarybook

import android.app.Application
import com.tencent.mmkv.MMKV
import com.galrivex.salarybook.net.http.NetworkManager

/**
 * 功能：Application 入口
 * - 初始化 MMKV
 * - 初始化网络层
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // MMKV must be initialized before any key-value access, so it runs first.
        MMKV.initialize(this)
        // 初始化网络层；拦截器使用默认值，开启调试模式
        NetworkManager.init(this, debug = true)
    }
}
