/*
 * Lists modules an authorize request declares; PUBSUB is the only one.
 */
package io.telbetro.common

/**
 * 授权时声明使用的模块
 */
internal enum class Module {
    PUBSUB,
}
