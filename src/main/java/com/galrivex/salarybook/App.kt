/*
 * Application startup that sets up MMKV storage first and then the network layer. The base URL
 * comes from the system property when set; otherwise ApiConfig's debug URL is used, with logging
 * enabled.
 */
package com.galrivex.salarybook

import android.app.Application
import com.tencent.mmkv.MMKV
import com.galrivex.salarybook.net.api.ApiConfig
import com.galrivex.salarybook.net.http.NetworkManager

/**
 * 功能：Application 入口
 * - 初始化 MMKV
 * - 初始化网络层
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        // 初始化网络层：BaseUrl 取自 ApiConfig，系统属性 salarybook.api.base_url 可改指本机的服务；开启日志
        NetworkManager.init(
            this,
            baseUrl = System.getProperty("salarybook.api.base_url") ?: ApiConfig.currentBaseUrl(isDebug = true),
            enableLog = true
        )
    }
}
