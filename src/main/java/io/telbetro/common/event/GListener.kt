/*
 * Pairs an event class, used as the bus key, with its handler.
 */
package io.telbetro.common.event

import kotlin.reflect.KClass

class GListener<T : Event> (
    val clazz: KClass<T>,
    val function: (T) -> Unit,
) {

    fun dispatch(event: T) {
        function(event)
    }
}
