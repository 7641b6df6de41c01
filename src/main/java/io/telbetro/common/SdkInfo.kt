package io.telbetro.common

/**
 * SDK 版本信息，随 authorize 请求发送
 */
internal object SdkInfo {
    /**
     * SDK 的版本，发送为 "v"
     */
    const val version = "1.0.0"

    /**
     * Maven 构件的版本，与 pom.xml 一致
     */
    const val artifactVersion = "1.0.0"
}
