package io.telbetro.socket

/**
 * Socket.IO 事件名：与服务器约定的命令
 */
enum class CommandType {
    /**
     * Constant names are sent as event names, so renaming one changes the wire protocol.
     */
    authorize,
    publish,
    subscribe,
    unsubscribe,

    /**
     * 服务器推送的频道消息
     */
    message,

    /**
     * 对 qos 1 消息的回执
     */
    ack,
}
