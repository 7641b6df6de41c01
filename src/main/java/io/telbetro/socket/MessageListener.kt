package io.telbetro.socket

/**
 * 返回类型为 [kotlinx.serialization.json.JsonObject] 的消息发布接口
 */
interface MessageListener {
    /**
     * 当有消息回调时触发
     * @param message 消息，通常是 [kotlinx.serialization.json.JsonObject]
     */
    fun onMessage(message:  Any)
}
