package io.telbetro.socket.request

import io.telbetro.socket.ResultCode
import io.telbetro.socket.io.IOSocket
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.timerTask

/**
 * 带回执发出请求：回执 resultCode 为 200 时成功，否则失败；超过 timeout 未回执为 408。每个回调只调用一次
 */
class Sender(private val socket: IOSocket) {

    /**
     * A daemon thread, so pending expiries never keep the JVM alive. One thread runs every task,
     * so a slow callback delays the others.
     */
    private val timer = Timer("telbetro-sender", true)

    fun send(request: Request) {
        val done = AtomicBoolean(false)
        lateinit var expiry: TimerTask
        fun finish(response: Request.Response<Any>) {
            // The first of ack, expiry or a repeated ack from a resend wins; the rest return here.
            if (!done.compareAndSet(false, true)) return
            // Cancelled at once: an authorize request's timeout is a whole session expiry away.
            expiry.cancel()
            if (response.code == ResultCode.OK.code) request.callback?.onSuccess(response)
            else request.callback?.onError(response)
        }
        expiry = timerTask { finish(Request.Response(ResultCode.TIME_OUT.code, ResultCode.TIME_OUT.message)) }
        timer.schedule(expiry, request.timeout.toLong())
        val emit = {
            socket.emit(request.command, request.params) { ack ->
                val code = (ack as? JsonObject)?.get("resultCode")?.jsonPrimitive?.intOrNull
                // An answer that is not an object, or has no integer resultCode, counts as Failed.
                finish(Request.Response(code ?: ResultCode.Failed.code, ack))
            }
        }
        emit()
        if (request.retry) {
            val interval = request.retryInterval.toLong()
            // Resent only while the link is up: emits made while it is down wait in the socket's buffer.
            timer.schedule(timerTask { if (done.get()) cancel() else if (socket.connected()) emit() }, interval, interval)
        }
    }
}
