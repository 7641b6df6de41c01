/*
 * Routes pub/sub calls: publishing goes straight to Publisher, while subscribe and unsubscribe
 * share one lazily created PubSubSubscriber kept in a mutable field. Event-bus listeners
 * registered when the object is first initialised keep that field in step with the connection. A
 * state change asks the existing subscriber to resubscribe all its channels, and a close drops it
 * so that the next call, once connected again, builds a fresh one.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener

/**
 * description:pubsub 路由
 */
internal object PubSubRouter {

    /**
     * Null until the first subscribe or unsubscribe made while connected, and null again after
     * each ClosedEvent.
     */
    private var subscriber: io.telbetro.pubsub.subscriber.PubSubSubscriber? = null

    init {
        io.telbetro.common.event.GEventBus.subscribe(
            io.telbetro.common.event.GListener(
                io.telbetro.socket.ConnectionEvents.StateChangedEvent::class, { onStateChanged(it) })
        )
        io.telbetro.common.event.GEventBus.subscribe(
            io.telbetro.common.event.GListener(
                io.telbetro.socket.ConnectionEvents.ClosedEvent::class, {
                    onClosed(it)
                }
            )
        )
    }

    fun publish(options: io.telbetro.pubsub.PublishOptions, publishEventListener: TelbeTroEventListener) {
        io.telbetro.pubsub.publish.Publisher.publish(options, publishEventListener)
    }

    fun subscribe(channel: String, subscribeEventListener: io.telbetro.pubsub.SubscribeEventListener) {
        // The !! holds because ensureSubscriber returns true only when the field is non-null; on
        // false the listener has already received the 409 failure.
        if (ensureSubscriber(subscribeEventListener)) {
            subscriber!!.subscribe(channel, subscribeEventListener)
        }
    }

    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener) {
        if (ensureSubscriber(unsubscribeEventListener)) {
            subscriber!!.unsubscribe(channel, unsubscribeEventListener)
        }
    }

    private fun onStateChanged(event: io.telbetro.socket.ConnectionEvents.StateChangedEvent) {
        subscriber?.resubscribeAll()
    }

    private fun onClosed(event: io.telbetro.socket.ConnectionEvents.ClosedEvent) {
        subscriber = null
    }

    // Creates the subscriber lazily once connected; otherwise reports the failure to the listener.
    private fun ensureSubscriber(listener: TelbeTroEventListener): Boolean {
        if (subscriber == null) {
            if (io.telbetro.core.TelbeTroCore.isConnected()) {
                subscriber = io.telbetro.pubsub.subscriber.PubSubSubscriber()
            } else {
                listener.onFailed(io.telbetro.GResult(409, "Please connect TelbeTro first."))
            }
        }
        return subscriber != null
    }
}
