/*
 * Lists five cities, each with a lowercase string key.
 */
package com.galrivex.salarybook.tax

/** 城市：北京/上海/深圳/广州/杭州。 */
enum class City(val key: String) {
    BEIJING("beijing"),
    SHANGHAI("shanghai"),
    SHENZHEN("shenzhen"),
    GUANGZHOU("guangzhou"),
    HANGZHOU("hangzhou");
}
