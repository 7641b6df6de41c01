// Stand-in for an outside UUID generator that the SDK calls under the obfuscated name kotlinx.d.l; no
// registry serves it. It hands on to java.util.UUID.
package kotlinx.d

import kotlin.random.Random

object l {

    /**
     * A random (version 4) UUID drawn from [random].
     */
    fun a(random: Random): kotlinx.d.a {
        val high = random.nextLong() and -0xf001L or 0x4000L
        val low = random.nextLong() and 0x3fffffffffffffffL or Long.MIN_VALUE
        return kotlinx.d.a(java.util.UUID(high, low))
    }
}
