/*
 * Spells a money amount in uppercase Chinese numerals. convert rounds the value to cents and
 * splits it into yuan, jiao and fen. yuanToChinese cuts the yuan into four-digit sections, and
 * sectionToChinese spells each section with 仟/佰/拾. A section never writes a leading or trailing 零,
 * so the caller adds the single 零 that separates sections.
 */
package com.galrivex.salarybook.tax

/**
 * 金额中文大写转换。
 *
 * 例：`ChineseAmountConverter.convert(125000.0)` -> "壹拾贰万伍仟元整"；
 * `convert(300504.23)` -> "叁拾万零伍佰零肆元贰角叁分"。
 */
object ChineseAmountConverter {

    private val DIGITS = charArrayOf('零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖')
    private val SECTION_UNITS = charArrayOf('仟', '佰', '拾') // 千、百、十 对应 4 位一节内的位
    private val POWERS_OF_TEN = intArrayOf(1, 10, 100, 1000)
    /**
     * Indexed by section number, counted from the lowest section; sections past index 3 get no
     * unit.
     */
    private val BIG_UNITS = arrayOf("", "万", "亿", "万亿")

    /**
     * 金额转中文大写（整元 + 角 + 分）。
     * @param withDecimals true 时保留角分；false 时按 "整" 结尾（如 "壹拾贰万伍仟元整"）。
     */
    fun convert(value: Double, withDecimals: Boolean = true): String {
        val negative = value < 0
        // Rounds to whole cents once, so yuan, jiao and fen all come from one integer: 300504.23
        // gives 30050423 cents, which is 300504 yuan, 2 jiao and 3 fen.
        val cents = Math.round(Math.abs(value) * 100)
        val yuan = cents / 100
        val jiao = (cents % 100) / 10
        val fen = cents % 10

        val sb = StringBuilder()
        if (negative) sb.append('-')
        sb.append(yuanToChinese(yuan)).append('元')
        // Without decimals, jiao and fen are dropped rather than rounded into the yuan, so 12.99
        // becomes 壹拾贰元整.
        if (!withDecimals) {
            sb.append('整')
            return sb.toString()
        }
        if (jiao == 0L && fen == 0L) {
            sb.append('整')
        } else {
            if (jiao > 0) sb.append(DIGITS[jiao.toInt()]).append('角')
            if (fen > 0) sb.append(DIGITS[fen.toInt()]).append('分')
            // 无角有分时在"分"前补"零"
            if (jiao == 0L && fen > 0) {
                // With no jiao, the string ends in one digit followed by 分. Inserting two
                // characters from the end puts 零 before that digit, so 5.03 gives 伍元零叁分.
                sb.insert(sb.length - 2, DIGITS[0])
            }
        }
        return sb.toString()
    }

    /** 元部分（整数）转中文大写，按 4 位一节（个/万/亿/万亿）处理 0 及中间零。 */
    private fun yuanToChinese(value: Long): String {
        if (value == 0L) return DIGITS[0].toString()
        // 4 位一节（个/万/亿/万亿），从高到低组装
        val sections = mutableListOf<Int>()
        var remaining = value
        while (remaining > 0) {
            sections.add((remaining % 10000).toInt())
            remaining /= 10000
        }
        val sb = StringBuilder()
        for (i in sections.indices.reversed()) {
            val sectionValue = sections[i]
            if (sectionValue == 0) continue // 全零节跳过
            // i + 1 is always in range, because a non-empty buffer means a higher section was
            // already written. For 300504 the sections are 30 and 504, and the short low section
            // adds 零, giving 叁拾万零伍佰零肆.
            if (sb.isNotEmpty() && (sectionValue < 1000 || sections[i + 1] == 0)) {
                // 高级节非零，且当前节不足4位（前导零）或上一节全零被跳过时，补一个"零"
                sb.append(DIGITS[0])
            }
            sb.append(sectionToChinese(sectionValue))
            when (i) {
                0 -> {}
                in 1..(BIG_UNITS.lastIndex) -> sb.append(BIG_UNITS[i])
                else -> {}
            }
            // 大单位取 BIG_UNITS[i]（i=0 为空串，i=1 万，i=2 亿，i=3 万亿），超出范围不加单位。
        }
        return sb.toString()
    }

    /** 4 位一节（0-9999）转中文大写，如 1250 -> "壹仟贰佰伍拾"；零位用单个"零"连接。 */
    private fun sectionToChinese(section: Int): String {
        val sb = StringBuilder()
        var pendingZero = false
        for (pos in 3 downTo 0) {
            // Walks from thousands down to ones. A zero sets pendingZero only after something has
            // been written, so a run of zeros becomes one 零 before the next nonzero digit and
            // trailing zeros write nothing: 1001 gives 壹仟零壹, and 1050 gives 壹仟零伍拾.
            val digit = (section / POWERS_OF_TEN[pos]) % 10
            if (digit == 0) {
                if (sb.isNotEmpty()) pendingZero = true
            } else {
                if (pendingZero && sb.isNotEmpty()) {
                    sb.append(DIGITS[0])
                }
                pendingZero = false
                sb.append(DIGITS[digit])
                // 千/百/十位后追加节单位（仟/佰/拾），个位无单位
                val sectionUnitIndex = 3 - pos // 0=仟 1=佰 2=拾
                if (sectionUnitIndex < SECTION_UNITS.size) {
                    sb.append(SECTION_UNITS[sectionUnitIndex])
                }
            }
        }
        return sb.toString()
    }
}
