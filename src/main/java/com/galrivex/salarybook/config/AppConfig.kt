/*
 * Holds the app's fixed identity, its web page addresses and the splash countdown as const values.
 * Kotlin inlines these at each use site, so a change needs every user recompiled.
 */
package com.galrivex.salarybook.config

/**
 * PACKAGE_NAME differs from the Kotlin package here, and the same identifier is repeated in
 * ApiConfig's default User-Agent.
 */
object AppConfig {
    /**
     * 应用包名
     */
    const val PACKAGE_NAME: String = "com.juyou.mingxitaxhub"

    /**
     * 应用名称
     */
    const val APP_NAME: String = "聚友益扣税明细"

    /**
     * 用户协议地址
     */
    const val USER_AGREEMENT_URL: String = "https://api.company.example/agreement/YOUR_APP_ID/user"

    /**
     * 隐私政策地址
     */
    const val PRIVACY_POLICY_URL: String = "https://api.company.example/agreement/YOUR_APP_ID/privacy"

    /**
     * 商务合作地址
     */
    const val BUSINESS_COOPERATION_URL: String = "https://api.company.example/business"

    /**
     * 关于我们地址
     */
    const val ABOUT_US_URL: String = "https://api.company.example/about"

    /**
     * 应用商城地址
     */
    const val APP_STORE_URL: String = "https://api.company.example/app"

    /**
     * 备案号（可空）
     */
    const val ICP_NUMBER: String = ""

    /**
     * 联系邮箱（可空）
     */
    const val CONTACT_EMAIL: String = ""

    /**
     * 启动页倒计时秒数（默认 3 秒）
     */
    const val SPLASH_COUNTDOWN_SECONDS: Int = 3
}
