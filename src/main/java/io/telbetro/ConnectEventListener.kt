package io.telbetro

/**
 * 连接的结果回调；onSuccess 在每次（重新）授权成功后调用
 */
interface ConnectEventListener : TelbeTroEventListener {
    /**
     * 连接断开或重试失败时调用
     * @param retryCount 上次授权成功以来的重试次数
     */
    fun onProgress(retryCount: Int)
}
