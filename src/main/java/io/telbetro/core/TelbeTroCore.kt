/*
 * Holds one current connection and routes calls to it: init stores the options, connect builds a
 * ConnectionEvents and wires socket events to it, and send, register and emit forward to it. init
 * must come before connect.
 */
package io.telbetro.core

import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.InitOptions
import io.telbetro.TelbeTroEventListener
import io.telbetro.socket.CommandType
import io.telbetro.socket.ConnectState
import io.telbetro.socket.ConnectionEvents
import io.telbetro.socket.MessageListener
import io.telbetro.socket.ResultCode
import io.telbetro.socket.request.Request

/**
 * SDK 入口：初始化、连接与断开，并把请求与事件交给当前连接
 */
object TelbeTroCore {

    /**
     * connect reads this, so calling connect before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var initOptions: InitOptions
        private set

    private var connection: ConnectionEvents? = null

    @JvmStatic
    fun init(options: InitOptions) {
        initOptions = options
    }

    /**
     * The socket's drops and failed retries count as retries; each time it is back, a session that
     * was reconnecting is authorized again.
     */
    @JvmStatic
    fun connect(options: ConnectOptions, connectEventListener: ConnectEventListener) {
        // Each call builds a new connection, which replaces any previous one held in the field
        // below.
        val connection = ConnectionEvents(initOptions, options, connectEventListener)
        val socket = connection.asSocket()
        // Runs on every socket connect, including the first.
        socket.on("connect") { connection.reauthorize() }
        // A drop and a failed attempt are both reported as a retry.
        socket.on("disconnect") { connection.onRetry() }
        socket.on("connect_error") { connection.onRetry() }
        this.connection = connection
    }

    @JvmStatic
    fun disconnect(listener: TelbeTroEventListener?) {
        connection?.disconnect(listener)
    }

    @JvmStatic
    fun getState(): ConnectState {
        // Before any connect, the state is DISCONNECTED.
        return connection?.getState() ?: ConnectState.DISCONNECTED
    }

    @JvmStatic
    fun isConnected(): Boolean {
        return getState().isConnected()
    }

    /**
     * Fails with 409 when not connected and 401 when the request's access mode is not granted.
     */
    fun send(request: Request) {
        val connection = connection
        val refused = when {
            // Checked first: a missing or unconnected connection gives DISCONNECTED before
            // permissions are looked at.
            connection == null || !connection.getState().isConnected() -> ResultCode.DISCONNECTED
            request.accessMode !in connection.getPermissions() -> ResultCode.FORBIDDEN
            else -> return connection.getSender().send(request)
        }
        // A refusal reaches only onError, with the ResultCode's code and message; without a
        // callback it is dropped.
        request.callback?.onError(Request.Response(refused.code, refused.message))
    }

    fun register(type: CommandType, listener: MessageListener) {
        // With no connection, register and emit do nothing.
        connection?.subscribe(type, listener)
    }

    fun emit(type: CommandType, data: Map<String, Any>) {
        connection?.send(type, data)
    }
}
