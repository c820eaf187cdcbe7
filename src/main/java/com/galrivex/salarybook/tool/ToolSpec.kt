package com.galrivex.salarybook.tool

import android.content.Context

/**
 * 单个「工具」的描述：既携带 **UI 元数据**（标题、图标、输入字段列表），
 * 也携带 **计算函数**（输入字段值 → 结果行列表）。
 *
 * @param id            工具标识
 * @param titleRes      标题（string 资源）
 * @param iconRes       图标（drawable 资源）
 * @param summaryRes    一句话用途（string 资源）
 * @param category      所属分类
 * @param fields        本工具需要的输入字段
 * @param keywords      额外搜索关键词，默认为空
 * @param calculator    计算函数：(context, 字段值表) → 结果行
 */
data class ToolSpec(
    val id: String,
    val titleRes: Int,
    val iconRes: Int,
    val summaryRes: Int,
    val category: ToolCategory,
    val fields: List<FieldSpec>,
    val keywords: String = "",
    val calculator: (ctx: Context, inputs: Map<String, Double>) -> List<ResultRow>,
)
