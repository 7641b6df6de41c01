/*
 * Base for result listeners: onSuccess or onFailed reports one operation.
 */
package io.telbetro

/**
 * 一次操作的结果回调
 */
interface TelbeTroEventListener {
    fun onSuccess(result: GResult)

    fun onFailed(result: GResult)
}
