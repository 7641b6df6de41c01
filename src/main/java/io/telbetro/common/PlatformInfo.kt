/*
 * Builds a JSON map of the platform name and a fixed "Native" framework value, then shifts its
 * printable characters by 5 with ShiftCodec for the authorize request's "z" field.
 */
package io.telbetro.common

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 采集系统信息
 */
internal object PlatformInfo {

    private val platform = Platform.name()

    private val framework: String
        get() {
            return "Native"
        }

    /**
     * 返回经过加密的系统信息
     */
    fun createEncodedInfo(): String {
        val map =  mapOf(
            "platform" to platform,
            "framework" to framework
        )
        return ShiftCodec.encode(Json.encodeToString(map), 5)

    }

}
