/*
 * Checks two shared helpers: GEventBus delivers an event only to listeners of its exact class and
 * stops after unsubscribe, and ShiftCodec shifts printable ASCII with wraparound.
 */
package io.telbetro

import io.telbetro.common.ShiftCodec
import io.telbetro.common.event.Event
import io.telbetro.common.event.GEventBus
import io.telbetro.common.event.GListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RulesTest {

    /**
     * Left open so LoudPing can subclass it and test exact-class matching.
     */
    open class Ping : Event

    class LoudPing : Ping()

    @Test
    fun eventReachesListenersOfItsExactClassOnly() {
        val got = mutableListOf<Event>()
        val listener = GListener(Ping::class) { got.add(it) }
        GEventBus.subscribe(listener)
        val ping = Ping()
        GEventBus.post(ping)
        /**
         * A subclass instance does not reach a listener registered for Ping.
         */
        GEventBus.post(LoudPing())
        GEventBus.unsubscribe(listener)
        /**
         * Posted after unsubscribe, so it is not delivered; got holds only the first ping.
         */
        GEventBus.post(Ping())
        assertEquals(listOf<Event>(ping), got)
    }

    @Test
    fun shiftCodecShiftsPrintableAsciiAndWrapsPast126() {
        // 'a' + 5 = 'f'; 'z' + 5 = 127 wraps to 33 ('!'); a newline is not printable and stays.
        assertEquals("f!\n", ShiftCodec.encode("az\n", 5))
    }
}
