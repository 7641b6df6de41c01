package io.telbetro.socket

/**
 * 访问权限
 */
enum class AccessMode {
    /**
     * 写权限，用于发送消息
     */
    WRITE,

    /**
     * 读权限，用于对消息中心订阅、监听
     */
    READ,

    /**
     * 无权限
     */
    NONE,
}
