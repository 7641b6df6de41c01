package io.telbetro.pubsub

/**
 * 收到的消息：频道、内容与发布时间（毫秒）
 */
data class PubSubMessage(val channel: String, val content: String, val time: Long)
