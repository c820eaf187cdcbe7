package com.galrivex.salarybook.tool

/** 计算器输入项的字段类型。 */

enum class FieldType { AMOUNT, INT, PERCENT, SELECT, TEXT }
