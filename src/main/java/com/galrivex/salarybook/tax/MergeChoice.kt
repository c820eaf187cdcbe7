package com.galrivex.salarybook.tax

/**
 * 奖金单独计税 (standalone tax) or 并入综合所得 (merged into comprehensive).
 */
enum class MergeChoice {
    /**
     * Declaration order fixes the ordinal values, so reordering changes ordinal and compareTo.
     */
    STANDALONE,
    MERGED
}
