/*
 * Checks a publish request and sends it through TelbeTroCore, reporting the outcome to the
 * caller's listener. A blank channel or message, or a qos other than 0 or 1, fails with code 400
 * before anything is sent. Valid input becomes a write-mode publish command with a newly generated
 * guid, retries on, and timeout and retry interval taken from Settings. The callback passes the
 * server's code and data to onSuccess or onFailed.
 */
package io.telbetro.pubsub.publish

import io.telbetro.TelbeTroEventListener
import kotlinx.d.l
import kotlin.random.Random

internal object Publisher {

    fun publish(options: io.telbetro.pubsub.PublishOptions, publishEventListener: TelbeTroEventListener) {
        val channel = options.channel
        val message = options.message
        val qos = options.qos

        // trim() makes whitespace-only values count as empty, so " " fails just like ""; the
        // untrimmed string is what gets sent.
        if (channel.trim().isEmpty()) {
            io.a.a.a.d.c { "channel is required" }
            publishEventListener.onFailed(io.telbetro.GResult(400, "channel is required"))
            return
        }
        if (message.trim().isEmpty()) {
            io.a.a.a.d.c { "message is required" }
            publishEventListener.onFailed(io.telbetro.GResult(400, "message is required"))
            return
        }
        val params = mutableMapOf<String, Any?>(
            "channel" to channel,
            "content" to message,
            "guid" to l.a(Random.Default).toString()
        )

        // A null qos leaves the "q" key out entirely; qos 1 adds "q" mapped to 1, while qos 2
        // fails with 400 and nothing is sent.
        qos?.let {
            if (!listOf(0, 1).contains(qos)) {
                publishEventListener.onFailed(io.telbetro.GResult(400, "qos must be 0 or 1"))
                return
            }
            params["q"] = qos
        }

        val request = io.telbetro.socket.request.Request()
                .command(io.telbetro.socket.CommandType.publish.name)
                .params(params)
                .retry(true)
                .accessMode(io.telbetro.socket.AccessMode.WRITE)
                .timeout(io.telbetro.socket.Settings.requestTimeout)
                .retryInterval(io.telbetro.socket.Settings.retryInterval)
                .callback(object : io.telbetro.socket.request.Request.ResponseCallback<Any>() {
                    override fun onSuccess(data: io.telbetro.socket.request.Request.Response<Any>) {
                        io.a.a.a.d.c { "publish success: $data" }
                        publishEventListener.onSuccess(io.telbetro.GResult(data.code, data.data))
                    }

                    override fun onError(error: io.telbetro.socket.request.Request.Response<Any>) {
                        io.a.a.a.d.c { "publish error: $error" }
                        publishEventListener.onFailed(io.telbetro.GResult(error.code, error.data))
                    }
                })
        io.telbetro.core.TelbeTroCore.send(request)
    }

}
