// Stand-in for the TelbeTro pub/sub server, which can't be had here: a small Socket.IO server over TLS on
// 127.0.0.1:443 (reached as wx-localhost through stubs/hosts) that speaks the SDK's wire protocol for real.
// It is test code only and not part of the SDK.
package io.telbetro.stubs

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Knows [appkeys], each with its rights ("publish", "subscribe"). Sessions (sid -> channels) live as long as
 * this object, so stopping and starting it again keeps them; a new object starts with none.
 */
class StandInServer(private val appkeys: Map<String, Set<String>>) {

    private val sessions: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    private var server: SocketIOServer? = null

    /**
     * The guids of the messages that clients acked.
     */
    val acks = LinkedBlockingQueue<String>()

    fun start() {
        val config = Configuration().apply {
            hostname = "127.0.0.1"
            port = 443
            keyStore = FileInputStream("stubs/wx-localhost.p12")
            keyStorePassword = "changeit"
            keyStoreFormat = "PKCS12"
            socketConfig.isReuseAddress = true
        }
        val server = SocketIOServer(config)
        server.on("authorize") { client, data, ack ->
            val rights = appkeys[data["appkey"]] ?: return@on reply(ack, 401, "Unknown appkey")
            val sid = (data["sid"] as? String)?.takeIf { it in sessions } ?: UUID.randomUUID().toString()
            sessions.putIfAbsent(sid, ConcurrentHashMap.newKeySet())
            client.set("sid", sid)
            reply(ack, 200, "OK", "sid" to sid, "enablePublish" to ("publish" in rights),
                "enableSubscribe" to ("subscribe" in rights), "sm" to (data["sm"] ?: mapOf("id" to UUID.randomUUID().toString())))
        }
        server.on("subscribe") { client, data, ack ->
            val channels = channelsOf(client) ?: return@on reply(ack, 401, "Not authorized")
            channels.add(data["channel"] as String)
            reply(ack, 200, "OK")
        }
        server.on("unsubscribe") { client, data, ack ->
            val channels = channelsOf(client) ?: return@on reply(ack, 401, "Not authorized")
            channels.remove(data["channel"])
            reply(ack, 200, "OK")
        }
        server.on("publish") { client, data, ack ->
            channelsOf(client) ?: return@on reply(ack, 401, "Not authorized")
            val message = mapOf("n" to data["channel"], "c" to data["content"], "t" to System.currentTimeMillis(),
                "i" to data["guid"], "a" to (data["q"] == 1))
            server.allClients.filter { channelsOf(it)?.contains(data["channel"]) == true }
                .forEach { it.sendEvent("message", message) }
            reply(ack, 200, "OK")
        }
        server.on("ack") { _, data, _ -> acks.add(data["publishGuid"] as String) }
        server.start()
        this.server = server
    }

    fun stop() {
        server?.stop()
        server = null
    }

    private fun channelsOf(client: SocketIOClient): MutableSet<String>? {
        return client.get<String>("sid")?.let { sessions[it] }
    }

    private fun SocketIOServer.on(event: String, handler: (SocketIOClient, Map<*, *>, AckRequest) -> Unit) {
        addEventListener(event, Map::class.java) { client, data, ack -> handler(client, data, ack) }
    }

    private fun reply(ack: AckRequest, code: Int, content: String, vararg fields: Pair<String, Any?>) {
        ack.sendAckData(mapOf("resultCode" to code, "content" to content) + fields)
    }
}

/**
 * Arguments: appkeys, each `key` (both rights) or `key:publish`, `key:subscribe`, `key:publish,subscribe`.
 */
fun main(args: Array<String>) {
    val appkeys = args.associate {
        it.substringBefore(':') to (it.substringAfter(':', "publish,subscribe").split(',').toSet())
    }
    StandInServer(appkeys).start()
    println("Stand-in server listening on 127.0.0.1:443 (wx-localhost) for appkeys ${appkeys.keys}")
}
