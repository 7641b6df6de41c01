// Stand-in for an outside logger that the SDK calls under the obfuscated name io.a.a.a.d; no registry
// serves it. It hands each message on to java.util.logging at FINE, so nothing shows by default.
package io.a.a.a

import java.util.logging.Logger

object d {

    private val logger = Logger.getLogger("io.telbetro")

    /**
     * [message] is only built when FINE is enabled.
     */
    fun c(message: () -> String) {
        logger.fine { message() }
    }
}
