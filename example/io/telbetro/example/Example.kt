// Example: every job of the SDK against the stand-in server (see README). Not shipped with the SDK.
package io.telbetro.example

import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.GResult
import io.telbetro.InitOptions
import io.telbetro.core.TelbeTroCore
import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.PublishOptions
import io.telbetro.pubsub.SubscribeEventListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Prints every callback under [name]; [await] waits for its result.
 */
class Printer(private val name: String) : ConnectEventListener, SubscribeEventListener {
    /**
     * Released by the first onSuccess or onFailed; a later result counts down a latch already at
     * zero and has no effect.
     */
    private val result = CountDownLatch(1)
    /**
     * Counts two onMessage calls, one for each of the two publishes to news in main.
     */
    val messages = CountDownLatch(2)

    /**
     * Both results release the same latch, so await returns after a failure as well as after a
     * success.
     */
    override fun onSuccess(result: GResult) = done("onSuccess: $result")

    override fun onFailed(result: GResult) = done("onFailed: $result")

    override fun onProgress(retryCount: Int) = println("$name onProgress: $retryCount")

    override fun onMessage(message: PubSubMessage) {
        println("$name onMessage: $message")
        messages.countDown()
    }

    private fun done(text: String) {
        println("$name $text")
        result.countDown()
    }

    /**
     * Throws IllegalStateException if no result comes within 20 seconds; returning this lets main
     * keep the subscriber Printer and wait on its messages later.
     */
    fun await() = apply { check(result.await(20, TimeUnit.SECONDS)) { "$name: no answer" } }
}

fun main() {
    TelbeTroCore.init(InitOptions("localhost", "demo-key"))
    // The Printer is both the listener and the object awaited, so the state is printed only after
    // connect has answered.
    Printer("connect").apply { TelbeTroCore.connect(ConnectOptions("user-1", mapOf("name" to "Ann"), null), this) }.await()
    println("state: ${TelbeTroCore.getState()}")

    val subscriber = Printer("subscribe").apply { GPubSub.subscribe("news", this) }.await()
    Printer("publish").apply { GPubSub.publish(PublishOptions("news", "hello"), this) }.await()
    Printer("publish qos 1").apply { GPubSub.publish(PublishOptions("news", "hello again", 1), this) }.await()
    // The Boolean from this await is ignored: if both messages have not arrived within 10 seconds,
    // main simply goes on.
    subscriber.messages.await(10, TimeUnit.SECONDS)
    // Whichever callback answers, success or failure, is printed.
    Printer("publish empty channel").apply { GPubSub.publish(PublishOptions("", "lost"), this) }.await()

    Printer("unsubscribe").apply { GPubSub.unsubscribe("news", this) }.await()
    Printer("disconnect").apply { TelbeTroCore.disconnect(this) }.await()
    println("state: ${TelbeTroCore.getState()}")
    // OkHttp would keep the JVM alive for a minute after the close.
    exitProcess(0)
}
