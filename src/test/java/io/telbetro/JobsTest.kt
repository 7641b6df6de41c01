/*
 * Runs the public SDK calls against a StandInServer shared by the whole class. The server knows
 * two appkeys: "both" has publish and subscribe rights, and "reader" has subscribe only. Each test
 * connects, acts, and blocks on a Recorder's queues. TelbeTroCore is static and shared, so the
 * disconnect after each test is what lets the next one start from DISCONNECTED.
 */
package io.telbetro

import io.telbetro.common.SmStore
import io.telbetro.core.TelbeTroCore
import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.PublishOptions
import io.telbetro.pubsub.SubscribeEventListener
import io.telbetro.socket.AccessMode
import io.telbetro.socket.ConnectState
import io.telbetro.socket.request.Request
import io.telbetro.stubs.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Every job through the SDK's public calls, against the stand-in server on wx-localhost:443.
 */
class JobsTest {

    /**
     * Records each callback; [result] takes the next onSuccess or onFailed as "onSuccess 200".
     */
    class Recorder : ConnectEventListener, SubscribeEventListener {
        /**
         * Pairs of callback kind and result, taken by result() in arrival order.
         */
        private val results = LinkedBlockingQueue<Pair<String, GResult>>()
        /**
         * Retry counts from onProgress, polled by disconnectJob and reconnect.
         */
        val progress = LinkedBlockingQueue<Int>()
        val messages = LinkedBlockingQueue<PubSubMessage>()
        /**
         * Set by result(), so a test can read the data of the last result, as disconnectJob does.
         */
        var last: GResult? = null

        override fun onSuccess(result: GResult) { results.add("onSuccess" to result) }

        override fun onFailed(result: GResult) { results.add("onFailed" to result) }

        override fun onProgress(retryCount: Int) { progress.add(retryCount) }

        override fun onMessage(message: PubSubMessage) { messages.add(message) }

        fun result(): String {
            // poll returns null after 30 seconds, and fail then throws, so a missing callback
            // fails the test instead of hanging it.
            val (kind, result) = results.poll(30, TimeUnit.SECONDS) ?: fail("no result")
            last = result
            return "$kind ${result.code}"
        }
    }

    companion object {
        private val appkeys = mapOf("both" to setOf("publish", "subscribe"), "reader" to setOf("subscribe"))
        /**
         * A var because reconnect swaps in a new server to drop all sessions; stop then stops that
         * newer one.
         */
        private var server = StandInServer(appkeys)

        @JvmStatic
        @BeforeAll
        fun start() = server.start()

        @JvmStatic
        @AfterAll
        fun stop() = server.stop()
    }

    /**
     * A null listener means the result is not awaited; this only keeps one test's connection from
     * reaching the next.
     */
    @AfterEach
    fun disconnect() = TelbeTroCore.disconnect(null)

    /**
     * init comes first because connect reads initOptions; the Recorder is returned before any
     * result arrives.
     */
    private fun connect(appkey: String) = Recorder().also {
        TelbeTroCore.init(InitOptions("localhost", appkey))
        TelbeTroCore.connect(ConnectOptions("user-1", mapOf("name" to "Ann")), it)
    }

    /**
     * Blocks for the result and returns it as text, such as "onFailed 409".
     */
    private fun publish(options: PublishOptions) = Recorder().also { GPubSub.publish(options, it) }.result()

    /**
     * Returns without waiting, so the caller can read both the result and the later messages.
     */
    private fun subscribe(channel: String) = Recorder().also { GPubSub.subscribe(channel, it) }

    @Test
    fun connect() {
        assertEquals("onSuccess 200", connect("both").result())
        assertEquals(ConnectState.CONNECTED, TelbeTroCore.getState())
        val sm = SmStore.load()
        assertNotNull(sm)
        TelbeTroCore.disconnect(null)
        // The stored sm is sent in authorize, and the server echoes back any sm it receives, so
        // the stored value stays equal.
        connect("both").result()
        assertEquals(sm, SmStore.load(), "the stored sm is sent back, so the stand-in keeps it")

        TelbeTroCore.disconnect(null)
        // The server answers 401 for an unknown appkey, and the state becomes CONNECT_FAILED.
        val refused = connect("unknown")
        assertEquals("onFailed 401", refused.result())
        assertEquals(ConnectState.CONNECT_FAILED, TelbeTroCore.getState())
    }

    @Test
    fun publish() {
        connect("both").result()
        assertEquals("onSuccess 200", publish(PublishOptions("news", "hello")))
    }

    @Test
    fun publishRules() {
        // No connection exists yet, so the publish is refused with 409 without reaching the
        // server.
        assertEquals("onFailed 409", publish(PublishOptions("news", "hello")))
        connect("reader").result()
        // "reader" has no publish right, so the publish is refused with 401.
        assertEquals("onFailed 401", publish(PublishOptions("news", "hello")))
        TelbeTroCore.disconnect(null)
        connect("both").result()
        // The server has no 400 reply, so these three refusals, for a blank channel, a blank
        // message and qos 2, come from the SDK.
        for (options in listOf(PublishOptions(" ", "hello"), PublishOptions("news", " "), PublishOptions("news", "hello", 2))) {
            assertEquals("onFailed 400", publish(options), options.toString())
        }
    }

    @Test
    fun subscribeAndReceive() {
        connect("both").result()
        val listener = subscribe("news")
        assertEquals("onSuccess 200", listener.result())
        val before = System.currentTimeMillis()
        // qos 1 makes the server mark the message with a=true; the test expects the SDK's ack to
        // land in server.acks.
        publish(PublishOptions("news", "hello", 1))
        val message = listener.messages.poll(10, TimeUnit.SECONDS) ?: fail("no message")
        assertEquals("news" to "hello", message.channel to message.content)
        // The server stamps t with its own clock at publish time, so the time must lie between
        // before and now.
        assertTrue(message.time in before..System.currentTimeMillis())
        assertNotNull(server.acks.poll(10, TimeUnit.SECONDS), "a qos 1 message is acked")
    }

    @Test
    fun subscribeRules() {
        assertEquals("onFailed 409", subscribe("news").result())
        connect("both").result()
        // The server never answers 400, so the empty channel is refused inside the SDK.
        assertEquals("onFailed 400", subscribe("").result())
    }

    @Test
    fun unsubscribe() {
        connect("both").result()
        val news = subscribe("news").apply { result() }
        val sport = subscribe("sport").apply { result() }
        assertEquals("onSuccess 200", Recorder().also { GPubSub.unsubscribe("news", it) }.result())
        publish(PublishOptions("news", "hello"))
        publish(PublishOptions("sport", "goal"))
        // Messages come in order: once the later one is in, the earlier one would be too.
        assertNotNull(sport.messages.poll(10, TimeUnit.SECONDS))
        // poll without a timeout checks only what has already arrived.
        assertNull(news.messages.poll())
    }

    @Test
    fun disconnectJob() {
        val connection = connect("both")
        connection.result()
        subscribe("news").result()
        val listener = Recorder()
        TelbeTroCore.disconnect(listener)
        assertEquals("onSuccess 200", listener.result())
        val again = subscribe("news")
        assertEquals("onFailed 409", again.result())
        // This is the text of the 409 refusal for a disconnected core.
        assertEquals("Please connect TelbeTro first.", again.last?.data, "the subscriber was dropped")
        // Closing the socket ourselves reports no drop, so onProgress stays silent for the whole
        // second.
        assertNull(connection.progress.poll(1, TimeUnit.SECONDS))
        assertEquals(ConnectState.DISCONNECTED, TelbeTroCore.getState())
    }

    @Test
    fun reconnect() {
        val connection = connect("both")
        connection.result()
        val listener = subscribe("news").apply { result() }

        // Stopping the server drops the socket; the first onProgress reports 1, and the state
        // becomes RECONNECTING.
        server.stop()
        assertEquals(1, connection.progress.poll(20, TimeUnit.SECONDS))
        assertEquals(ConnectState.RECONNECTING, TelbeTroCore.getState())
        // The same server object keeps its sessions, so reauthorizing with the old sid finds it
        // and the state becomes RECONNECTED.
        server.start()
        assertEquals("onSuccess 200", connection.result())
        assertEquals(ConnectState.RECONNECTED, TelbeTroCore.getState())

        server.stop()
        // A new server has no sessions, so the old sid is unknown and a new one is issued; the
        // state becomes EXPIRED_RECONNECTED.
        server = StandInServer(appkeys).apply { start() }
        assertEquals("onSuccess 200", connection.result())
        assertEquals(ConnectState.EXPIRED_RECONNECTED, TelbeTroCore.getState())
        publish(PublishOptions("news", "again"))
        // The new session starts with no channels, so this message arriving shows the SDK
        // subscribed to news again.
        assertEquals("again", listener.messages.poll(10, TimeUnit.SECONDS)?.content)
    }

    @Test
    fun unansweredRequestTimesOut() {
        connect("both").result()
        val codes = LinkedBlockingQueue<Int>()
        // The server has no handler for this command and never acks it; "both" grants WRITE, so
        // send reaches Sender, whose 300 ms expiry answers 408.
        val request = Request().command("unanswered").accessMode(AccessMode.WRITE).timeout(300)
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(data: Request.Response<Any>) { codes.add(data.code) }

                override fun onError(error: Request.Response<Any>) { codes.add(error.code) }
            })
        TelbeTroCore.send(request)
        assertEquals(408, codes.poll(10, TimeUnit.SECONDS))
    }
}
