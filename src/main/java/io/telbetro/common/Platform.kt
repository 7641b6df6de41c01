/*
 * Reports the operating system name from the os.name system property.
 */
package io.telbetro.common

/**
 * 当前运行平台
 */
internal object Platform {

    /**
     * 操作系统名称，如 "Linux"
     */
    fun name(): String {
        return System.getProperty("os.name")
    }
}
