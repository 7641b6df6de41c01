// Stand-in for an outside UUID value that the SDK uses under the obfuscated name kotlinx.d.a; no
// registry serves it. It hands on to java.util.UUID.
package kotlinx.d

class a(private val uuid: java.util.UUID) {

    /**
     * The usual 8-4-4-4-12 hex form.
     */
    override fun toString(): String {
        return uuid.toString()
    }
}
