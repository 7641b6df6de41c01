/*
 * Shifts each character with code 32 to 126 by the given amount and leaves every other character
 * unchanged; encode adds the shift and decode subtracts it.
 */
package io.telbetro.common

/**
 * 可解密的编码器
 */
internal object ShiftCodec {

    /**
     * 生成加密字符串
     * @param string 源字符串
     * @param shift 密钥
     */
    fun encode(string: String, shift: Int): String {
        val stringBuilder = StringBuilder()
        for (element in string) {
            val unicode = element.code
            var shifted = unicode
            if (unicode in 32..126) {
                shifted += shift
                if (shifted > 126) {
                    // For example, '~' (126) with shift 5 becomes 131, which wraps to 32 + 131 -
                    // 126 = 37.
                    shifted = 32 + shifted - 126
                }
            }
            stringBuilder.append(shifted.toChar())
        }
        return stringBuilder.toString()
    }

    /**
     * 生成解密字符串
     * @param string 源字符串
     * @param shift 密钥
     */
    fun decode(string: String, shift: Int): String {
        val stringBuilder = StringBuilder()
        for (element in string) {
            val unicode = element.code
            var shifted = unicode
            if (unicode in 32..126) {
                shifted -= shift
                if (shifted < 32) {
                    // Results below the range get 94 added: code 33 with shift 5 gives 28, then
                    // 122.
                    shifted += 94
                }
            }
            stringBuilder.append(shifted.toChar())
        }
        return stringBuilder.toString()

    }
}
