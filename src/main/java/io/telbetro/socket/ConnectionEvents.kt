/*
 * Drives one connection: construction opens an IOSocket and sends an authorize Request through a
 * Sender bound to that socket. The authorize result sets the ConnectState held in SocketBase,
 * grants READ or WRITE, and notifies both the ConnectEventListener and GEventBus. onRetry moves
 * the state to CONNECTING or RECONNECTING, and reauthorize then resends authorize only while the
 * state is RECONNECTING.
 */
package io.telbetro.socket

import io.a.a.a.d
import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.InitOptions
import io.telbetro.common.Module
import io.telbetro.common.PlatformInfo
import io.telbetro.common.SdkInfo
import io.telbetro.common.Serializers
import io.telbetro.common.SmStore
import io.telbetro.common.event.Event
import io.telbetro.common.event.GEventBus
import io.telbetro.socket.io.IOSocket
import io.telbetro.socket.request.Request
import io.telbetro.socket.request.Sender
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 管理底层连接事件，充当接线板的作用。
 *
 * @property connectEventListener onSuccess 是成功建立连接后的回调，此处用的是同一个回调
 * @constructor 同时包含了重连上期间的重授权功能
 */
internal class ConnectionEvents(
    private val telbeTroInitOptions: InitOptions,
    private val options: ConnectOptions,
    private val connectEventListener: ConnectEventListener
) : SocketBase() {

    private var socket = IOSocket()
    private val sender = Sender(socket)
    /**
     * Null until an authorize succeeds; later successes compare against it to detect an expired
     * session.
     */
    private var sessionId :String? = null
    /**
     * Counts onRetry calls since the last successful authorize.
     */
    private var retryCount  = 0
    /**
     * Connecting and authorize start during construction; there is no separate connect call.
     */
    init {
        startConnecting()
    }

    override fun startConnecting() {
        super.startConnecting()
        socket.connect("https://wx-${telbeTroInitOptions.host}:${Settings.port()}")
        authorize()
    }

    private fun authorize() {
        val map = mutableMapOf<String, Any>(
            "appkey" to telbeTroInitOptions.appkey,
            "artifactVersion" to SdkInfo.artifactVersion,
            "v" to SdkInfo.version,
            "modules" to arrayListOf(Module.PUBSUB.name),
            // True when no user id was given.
            "a" to options.id.isNullOrEmpty(),
            "z" to PlatformInfo.createEncodedInfo(),
        )
        // Optional fields are added only when set; "sid" is sent only after an earlier success
        // stored sessionId.
        options.id?.let { map.put("userId", it) }
        options.data?.let { map.put("userData", Json.encodeToString(Serializers.mapSerializer, it)) }
        options.otp?.let { map.put("otp", it) }
        sessionId?.let { map.put("sid", it) }
        // Sends whatever SmStore holds, which onAuthorizeSuccess saves from the previous response.
        SmStore.load()?.let {
            map.put("sm", it)
            d.c{"本地 sm:$it"}
        }
        // Authorize retries every retryInterval ms and uses sessionExpiry as its timeout.
        val request = Request()
            .command(CommandType.authorize.name)
            .params(map)
            .retry(true)
            .retryInterval(Settings.retryInterval)
            .timeout(Settings.sessionExpiry)
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(data: Request.Response<Any>) {
                    d.c{"authorize onSuccess:$data"}
                    onAuthorizeSuccess(data)
                }

                override fun onError(error: Request.Response<Any>) {
                    d.c{"authorize onFailed:$error"}
                    onAuthorizeFailure(error)
                }
            })
        sender.send(request)
    }


    private fun onAuthorizeSuccess(response: Request.Response<*>) {
        // A success response must carry a JsonObject; any other data throws here.
        val data = response.data as JsonObject
        val oldSid = sessionId
        val newSid = data["sid"]?.jsonPrimitive?.contentOrNull
        // Only RECONNECTING can end in RECONNECTED or EXPIRED_RECONNECTED: old sid s1 with new sid
        // s2, or a missing new sid after s1, gives EXPIRED_RECONNECTED plus a StateChangedEvent;
        // any other state becomes CONNECTED.
        when (readState()) {
            ConnectState.RECONNECTING -> {
                if (oldSid != newSid) {
                    setState(ConnectState.EXPIRED_RECONNECTED)
                    GEventBus.post(StateChangedEvent())
                } else {
                    setState(ConnectState.RECONNECTED)
                }
            }

            else -> {
                setState(ConnectState.CONNECTED)
            }
        }
        sessionId = newSid

        // Missing flags count as false; boolean throws on a value other than true or false.
        val enablePublish = data["enablePublish"]?.jsonPrimitive?.boolean ?: false
        val enableSubscribe = data["enableSubscribe"]?.jsonPrimitive?.boolean ?: false

        // Permissions are only added here, so a later false flag keeps an earlier grant.
        if (enablePublish){
            if (AccessMode.WRITE !in getPermissions())
                addPermission(AccessMode.WRITE)
        }
        if (enableSubscribe){
            if (AccessMode.READ !in getPermissions())
                addPermission(AccessMode.READ)
        }

        val sm = data["sm"]?.jsonObject
        d.c { "认证成功的sm:$sm" }
        SmStore.save(sm)
        retryCount = 0
        connectEventListener.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.message))
        GEventBus.post(ConnectSuccessEvent())
    }

    private fun onAuthorizeFailure(response: Request.Response<*>) {
        // Any authorize failure marks the socket disconnected and sets CONNECT_FAILED before
        // reporting.
        socket.markDisconnected()
        setState(ConnectState.CONNECT_FAILED)
        if (response.data is JsonObject) {
            // Missing fields fall back to TIME_OUT, so {"resultCode":401} alone yields
            // GResult(401, "Host unreachable or timeout").
            val resultCode = response.data["resultCode"]?.jsonPrimitive?.intOrNull ?: ResultCode.TIME_OUT.code
            val content = response.data["content"]?.jsonPrimitive?.contentOrNull ?: ResultCode.TIME_OUT.message
            connectEventListener.onFailed(GResult(resultCode, content))
            GEventBus.post(ConnectFailEvent())
        } else {
            connectEventListener.onFailed(GResult(response.code, response.data))
            GEventBus.post(ConnectFailEvent())
        }

    }

    override fun asSocket(): IOSocket {
        return socket
    }

    fun subscribe(type: CommandType, listener: MessageListener) {
        // Listens under the command's enum name and forwards the payload untyped.
        socket.on(type.name) { data ->
            listener.onMessage(data)
        }
    }

    fun send(type: CommandType, data: Map<String, Any>) {
        // Emits without building a Request, so no callback, retry or timeout applies.
        socket.emit(type.name, data)
    }

    /**
     * Works from any state: a non-null listener gets OK, and ClosedEvent is posted every time.
     */
    fun disconnect(listener: TelbeTroEventListener?) {
        markDisconnected()
        socket.markDisconnected()
        listener?.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.message))
        GEventBus.post(ClosedEvent())
    }

    class ClosedEvent : Event

    class ConnectSuccessEvent : Event

    class ConnectFailEvent : Event

    class StateChangedEvent : Event


    fun reauthorize() {
        // Outside RECONNECTING this does nothing, so a resend happens only after onRetry has moved
        // a connected state to RECONNECTING.
        if (readState() == ConnectState.RECONNECTING ){
            d.c{ "start reauthorize" }
            authorize()
        }
    }

    fun getSender(): Sender {
        return sender
    }

    /**
     * Connected or reconnecting states become RECONNECTING, while DISCONNECTED, CONNECTING and
     * CONNECT_FAILED become CONNECTING; from CONNECTED, the first retry gives RECONNECTING and
     * onProgress(1).
     */
    fun onRetry() {
        retryCount++
        when (readState()){
            ConnectState.CONNECTED ,
            ConnectState.EXPIRED_RECONNECTED,
            ConnectState.RECONNECTING ,
            ConnectState.RECONNECTED -> setState(ConnectState.RECONNECTING)
            else -> setState(ConnectState.CONNECTING)
        }
        connectEventListener.onProgress(retryCount)
    }


}
