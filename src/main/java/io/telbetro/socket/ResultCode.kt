/*
 * Status codes with messages; ConnectionEvents uses OK for success and TIME_OUT as the failure
 * fallback.
 */
package io.telbetro.socket

/**
 * 结果代码
 */
enum class ResultCode (
    val message:String,
    val code:Int,
){
    OK("OK", 200),
    FORBIDDEN("No permission", 401),
    TIME_OUT("Host unreachable or timeout", 408),
    DISCONNECTED("Please connect first", 409),
    Failed("Failed" , 500)
}
