/*
 * Builder for one acknowledged request: each setter sets one field and returns the same Request
 * for chaining. TelbeTroCore.send checks accessMode and passes the request to the connection's
 * Sender, which reads the command, params, timing and callback.
 */
package io.telbetro.socket.request

import io.telbetro.socket.AccessMode
import io.telbetro.socket.Settings

/**
 * 一次带回执的请求，由 TelbeTroCore.send 或 Sender 发出；未设置的超时与重发间隔取创建时的 Settings
 */
class Request {
    internal var command = ""
    internal var params: Map<String, Any?> = emptyMap()
    internal var retry = false
    /**
     * Defaults to NONE; send refuses with FORBIDDEN when the connection's permissions lack it.
     */
    internal var accessMode = AccessMode.NONE
    internal var timeout = Settings.requestTimeout
    internal var retryInterval = Settings.retryInterval
    internal var host = ""
    internal var port = 0
    /**
     * When null, every result and refusal for this request is dropped.
     */
    internal var callback: ResponseCallback<Any>? = null

    fun command(command: String) = apply { this.command = command }

    fun params(params: Map<String, Any?>) = apply { this.params = params }

    /**
     * 未收到回执时每 retryInterval 重发，直到 timeout
     */
    fun retry(retry: Boolean) = apply { this.retry = retry }

    /**
     * 发送所需的权限
     */
    fun accessMode(accessMode: AccessMode) = apply { this.accessMode = accessMode }

    /**
     * Used as milliseconds: Sender schedules its expiry timer with this value.
     */
    fun timeout(timeout: Int) = apply { this.timeout = timeout }

    /**
     * Also in milliseconds; it is used only when retry is true.
     */
    fun retryInterval(retryInterval: Int) = apply { this.retryInterval = retryInterval }

    fun host(host: String) = apply { this.host = host }

    fun port(port: Int) = apply { this.port = port }

    fun callback(callback: ResponseCallback<Any>) = apply { this.callback = callback }

    /**
     * code 为回执的 resultCode；data 为整个回执对象，或出错时的说明
     */
    data class Response<T>(val code: Int, val data: T?)

    /**
     * Sender calls onSuccess only for resultCode 200 and onError otherwise, including 408 when the
     * timeout passes.
     */
    abstract class ResponseCallback<T> {
        abstract fun onSuccess(data: Response<T>)

        abstract fun onError(error: Response<T>)
    }
}
