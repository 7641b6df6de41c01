package io.telbetro

/**
 * 连接参数：用户 id、用户数据（以 JSON 文本发送）与一次性密码，均可省略
 */
data class ConnectOptions(
    val id: String? = null,
    val data: Map<String, Any>? = null,
    val otp: String? = null,
)
