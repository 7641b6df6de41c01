/*
 * Marker type with no members; GEventBus routes only its subtypes.
 */
package io.telbetro.common.event

interface Event
