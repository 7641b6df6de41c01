/*
 * Process-wide bus that keeps a list of GListeners for each event class; subscribe appends, so
 * duplicates are allowed, unsubscribe removes the first matching entry, and post dispatches in
 * subscription order.
 */
package io.telbetro.common.event

import kotlin.reflect.KClass

object GEventBus {

    private val listenersByType: MutableMap<KClass<out Event>, MutableList<GListener<out Event>>> = HashMap()

    @Suppress("UNCHECKED_CAST")
    fun <T : Event> subscribe(listener: GListener<T>) {
        val kc = listener.clazz
        val list = listenersByType[kc] ?: mutableListOf()
        list.add(listener as GListener<out Event>)
        listenersByType[kc] = list
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Event> unsubscribe(listener: GListener<T>) {
        val kc = listener.clazz
        val list = listenersByType[kc] ?: mutableListOf()
        list.remove(listener)
        listenersByType[kc] = list
    }

    fun <T : Event> post(event: T) {
        // Lookup uses the event's exact runtime class, so listeners registered for a supertype are
        // not called.
        listenersByType[event::class]?.forEach { (it as GListener<T>).dispatch( event) }
    }
}
