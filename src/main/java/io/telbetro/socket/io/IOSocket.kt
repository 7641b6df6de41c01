package io.telbetro.socket.io

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.telbetro.common.Serializers
import io.telbetro.socket.Settings
import io.telbetro.socket.SocketBase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

/**
 * 基于 socket.io-client 的底层连接；收发的 JSON 与 kotlinx 的 JsonElement 互转
 */
class IOSocket : SocketBase() {

    /**
     * Set by connect; every other method throws before connect has run.
     */
    private lateinit var socket: Socket

    fun connect(url: String) {
        startConnecting()
        val options = IO.Options().apply {
            // Each connection gets its own Manager, so a closed one never shares a link with the next.
            forceNew = true
            // socket.io-client reads both values as milliseconds.
            timeout = Settings.connectTimeout.toLong()
            reconnectionDelay = Settings.reconnectInterval.toLong()
        }
        socket = IO.socket(URI.create(url), options)
        socket.connect()
    }

    /**
     * Closes the socket; its listeners are dropped first, so our own close reports no drop.
     */
    public override fun markDisconnected() {
        super.markDisconnected()
        socket.off()
        socket.close()
    }

    fun connected(): Boolean {
        return socket.connected()
    }

    /**
     * [handler] gets the event's first argument, a JSON object or array as a kotlinx JsonElement.
     */
    fun on(event: String, handler: (Any) -> Unit) {
        socket.on(event) { args -> handler(fromJson(args)) }
    }

    /**
     * With an [ack], the server's answer is handed to it as [on] hands an event.
     */
    fun emit(event: String, data: Map<String, Any?>, ack: ((Any) -> Unit)? = null) {
        // Goes through JSON text because socket.io-client sends org.json values, not kotlinx ones.
        val json = JSONObject(Json.encodeToString(Serializers.mapSerializer, data))
        socket.emit(event, arrayOf<Any>(json), ack?.let { Ack { args -> it(fromJson(args)) } })
    }

    private fun fromJson(args: Array<out Any?>): Any {
        val arg = args.firstOrNull()
        // An event with no arguments gives JsonNull; strings, numbers and other values pass
        // through as they are.
        return if (arg is JSONObject || arg is JSONArray) Json.parseToJsonElement(arg.toString()) else arg ?: JsonNull
    }
}
