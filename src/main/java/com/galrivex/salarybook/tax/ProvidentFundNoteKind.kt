package com.galrivex.salarybook.tax

/** 公积金提取说明类型。 */
enum class ProvidentFundNoteKind { LUMP_SUM, MONTHLY_QUOTA }
