/*
 * Mutable process-wide millisecond settings and the server port; ConnectionEvents reads port,
 * retryInterval and sessionExpiry.
 */
package io.telbetro.socket

/**
 * 一些配置（毫秒）
 */
object Settings {
    var pingInterval : Int = 1500

    var connectTimeout : Int = 3000

    var authTimeout : Int = 2500

    var requestTimeout : Int = 12000

    var reconnectInterval : Int = 1700

    var reconnectTimeout : Int = 12000

    var retryInterval : Int = 1700

    /**
     * Authorize uses this value as its request timeout.
     */
    var sessionExpiry : Int = 86400000 // 24小时

    /**
     * 服务器的主机名与端口，由 TelbeTroCore.init 的 host 得出；请求只是带上它们
     */
    fun host(): String = "wx-${io.telbetro.core.TelbeTroCore.initOptions.host}"

    fun port(): Int = 443
}
