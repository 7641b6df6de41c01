/*
 * Adds message delivery for subscribed channels to the result callbacks.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener

/**
 * 订阅结果与此后频道上每条消息的回调
 */
interface SubscribeEventListener : TelbeTroEventListener {
    fun onMessage(message: PubSubMessage)
}
