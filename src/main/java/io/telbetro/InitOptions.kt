package io.telbetro

/**
 * 初始化参数：连接 https://wx-[host]:443，以 appkey 授权
 */
data class InitOptions(val host: String, val appkey: String)
