package io.telbetro.pubsub

/**
 * 发布参数：qos 为 null、0 或 1；为 1 时订阅方收到后回执
 */
data class PublishOptions(val channel: String, val message: String, val qos: Int? = null)
