/*
 * Exposes publish, subscribe and unsubscribe as static entry points for Java callers through
 * @JvmStatic, each passing its arguments unchanged to PubSubRouter, which holds the connection
 * check and subscriber state.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener

object GPubSub {

    @JvmStatic
    fun publish(options: io.telbetro.pubsub.PublishOptions, publishEventListener: TelbeTroEventListener) {
        io.telbetro.pubsub.PubSubRouter.publish(options, publishEventListener)
    }

    @JvmStatic
    fun subscribe(channel: String, subscribeEventListener: io.telbetro.pubsub.SubscribeEventListener) {
        io.telbetro.pubsub.PubSubRouter.subscribe(channel, subscribeEventListener)
    }

    @JvmStatic
    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener) {
        io.telbetro.pubsub.PubSubRouter.unsubscribe(channel, unsubscribeEventListener)
    }
}
