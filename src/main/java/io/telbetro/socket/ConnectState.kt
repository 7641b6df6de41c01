/*
 * Logical connection states; isConnected and isConnecting check membership in two fixed sets.
 */
package io.telbetro.socket

/**
 * 连接状态：底层连接状态外，SDK 逻辑上的连接状态
 */
enum class ConnectState {
    /**
     * 当前未连接
     */
    DISCONNECTED,
    /**
     * 当前正在第一次连接
     */
    CONNECTING,
    /**
     * 当前已连接
     */
    CONNECTED,
    /**
     * 当前重连中
     */
    RECONNECTING,
    /**
     * 当前已重新连接
     */
    RECONNECTED,
    /**
     * 当前 session 已过期，重连后已重建
     */
    EXPIRED_RECONNECTED,
    /**
     * 当前建立连接失败
     */
    CONNECT_FAILED;

    companion object {

        /**
         * DISCONNECTED and CONNECT_FAILED are in neither set, so both checks return false for
         * them.
         */
        private val connectedStates = setOf(CONNECTED, RECONNECTED, EXPIRED_RECONNECTED)
        private val connectingStates = setOf(CONNECTING, RECONNECTING)

    }


    /**
     * 是否处于已连接状态
     */
    fun isConnected(): Boolean {
        return this in connectedStates
    }

    /**
     * 是否处于连接中状态
     */
    fun isConnecting(): Boolean {
        return this in connectingStates
    }


}
