/*
 * Keeps one listener per pub/sub channel and routes incoming message commands from TelbeTroCore to
 * it. On construction it registers a handler for CommandType.message, which parses each
 * JsonObject, sends an ack when the message asks for one, and passes the message to the listener
 * stored for its channel. subscribe and unsubscribe send requests and change the listener map only
 * when the server reports success, so the map holds confirmed channels. resubscribeAll sends a
 * subscribe request again for every channel in the map and leaves the listeners unchanged.
 */
package io.telbetro.pubsub.subscriber

import io.a.a.a.d
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.socket.AccessMode
import io.telbetro.socket.CommandType
import io.telbetro.core.TelbeTroCore
import io.telbetro.socket.MessageListener
import io.telbetro.socket.Settings
import io.telbetro.socket.request.Request
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class PubSubSubscriber {
    /**
     * Keyed by channel name; a second successful subscribe to the same channel replaces the
     * earlier listener.
     */
    private val listeners: MutableMap<String, SubscribeEventListener> = HashMap()

    init{
        // Each instance registers its handler at construction, before any subscribe call can be
        // made.
        registerMessageListener()
    }

    private fun registerMessageListener(){
        TelbeTroCore.register(CommandType.message, object : MessageListener {
            override fun onMessage(arg: Any) {
                d.c {"PubSubSubscriber on message: $arg"}
                // Throws ClassCastException if the payload is not a JsonObject; a non-primitive
                // field makes jsonPrimitive throw.
                val message = arg as JsonObject
                // Missing fields fall back to defaults: timestamp 0, ack false, and empty strings
                // for channel, content and guid.
                val timestamp = message["t"]?.jsonPrimitive?.long ?: 0L
                val ack = message["a"]?.jsonPrimitive?.boolean ?: false
                val channel = message["n"]?.jsonPrimitive?.content ?: ""
                val content = message["c"]?.jsonPrimitive?.content ?: ""
                val publishGuid = message["i"]?.jsonPrimitive?.content ?: ""
                // The ack goes out before dispatch, even when no listener exists for the channel.
                if(ack){
                    sendAck(publishGuid)
                }

                // A message for a channel with no stored listener is dropped without notice.
                listeners[channel]?.onMessage(PubSubMessage(channel, content, timestamp))
            }
        })
    }

    private fun sendAck(publishGuid: String){
        d.c {"send ack message: $publishGuid"}
        TelbeTroCore.emit(CommandType.ack, mutableMapOf("publishGuid" to publishGuid))
    }

    fun subscribe(channel: String, subscribeEventListener: SubscribeEventListener){
        // An empty channel is rejected locally with code 400, and no request is sent.
        if(channel.isEmpty()){
            d.c {"channel is required"}
            subscribeEventListener.onFailed(GResult(400, "channel is required"))
            return
        }
        sendSubscribe(channel, object : Request.ResponseCallback<Any>() {
            override fun onSuccess(data: Request.Response<Any>) {
                d.c {"subscribe successfully"}
                // The listener is stored only after the server confirms, so an earlier message on
                // this channel finds no listener.
                listeners[channel] = subscribeEventListener
                subscribeEventListener.onSuccess(GResult(data.code, data.data))
            }

            override fun onError(error: Request.Response<Any>) {
                d.c {"subscribe failed"}
                subscribeEventListener.onFailed(GResult(error.code, error.data))
            }
        })
    }

    private fun sendSubscribe(channel: String, callback: Request.ResponseCallback<Any>){
        val params = mutableMapOf<String, Any>("channel" to channel)
        // Host and port are read from Settings each time a request is built.
        val request = Request().command(CommandType.subscribe.name)
            .params(params)
            .accessMode(AccessMode.READ)
            .host(Settings.host())
            .port(Settings.port())
            .callback(callback)

        TelbeTroCore.send(request)
    }

    fun resubscribeAll(){
        // Only the key is destructured. The callbacks below don't notify listeners, so a failed
        // resubscribe keeps its map entry.
        for ((channel) in listeners) {
            sendSubscribe(channel, object : Request.ResponseCallback<Any>() {
                override fun onSuccess(data: Request.Response<Any>) {
                    d.c {"resubscribe successfully"}
                }

                override fun onError(error: Request.Response<Any>) {
                    d.c {"resubscribe failed"}
                }
            })
        }
    }

    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener){
        if (channel.isEmpty()) {
            d.c {"channel is required"}
            unsubscribeEventListener.onFailed(GResult(400, "channel is required"))
            return
        }

        val params = mutableMapOf<String, Any>("channel" to channel)
        val request = Request().command(CommandType.unsubscribe.name)
            .params(params)
            .accessMode(AccessMode.READ)
            .host(Settings.host())
            .port(Settings.port())
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(data: Request.Response<Any>) {
                    d.c {"unsubscribe successfully"}
                    // If the server rejects the request, the entry stays and the listener keeps
                    // receiving messages.
                    listeners.remove(channel)
                    unsubscribeEventListener.onSuccess(GResult(data.code, data.data))
                }

                override fun onError(error: Request.Response<Any>) {
                    d.c {"unsubscribe failed"}
                    unsubscribeEventListener.onFailed(GResult(error.code, error.data))
                }
            })

        TelbeTroCore.send(request)
    }
}
