package io.telbetro

/**
 * 回调结果：code 为结果代码（见 ResultCode），data 为服务器的回执或说明文字
 */
data class GResult(val code: Int, val data: Any?)
