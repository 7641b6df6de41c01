/*
 * Holds a ConnectState that starts at DISCONNECTED and a list of granted AccessModes; subclasses
 * change the state through the protected methods, while getState and getPermissions expose it to
 * callers.
 */
package io.telbetro.socket

import io.telbetro.socket.io.IOSocket

/**
 * 保存连接状态与访问权限的基类
 */
open class SocketBase {

    private var state = ConnectState.DISCONNECTED
    private val permissions = mutableListOf<AccessMode>()

    protected fun readState(): ConnectState {
        return state
    }

    protected fun setState(state: ConnectState) {
        this.state = state
    }

    protected open fun startConnecting() {
        this.state = ConnectState.CONNECTING
    }

    protected open fun markDisconnected() {
        this.state = ConnectState.DISCONNECTED
    }

    fun getState(): ConnectState {
        return this.state
    }

    open fun asSocket() : IOSocket {
        return this as IOSocket
    }

    fun getPermissions(): List<AccessMode> {
        return permissions
    }

     /**
      * Appends even if the mode is already present; ConnectionEvents checks getPermissions before
      * calling.
      */
     fun addPermission(permission: AccessMode) {
        permissions.add(permission)
    }

}
