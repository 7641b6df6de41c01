/*
 * Lets kotlinx Json write loosely typed maps: toJson converts each value recursively, and
 * mapSerializer hands the resulting JsonObject to JsonObject's own serializer.
 */
package io.telbetro.common

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object Serializers {

    /**
     * 把 Map<String, Any?> 写成 JSON 对象：字符串、数字、布尔、null、嵌套的 Map 与列表，以及 JsonElement
     */
    val mapSerializer = object : SerializationStrategy<Map<String, Any?>> {
        // JsonObject's descriptor is borrowed because the output is written as a JsonObject.
        override val descriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: Map<String, Any?>) {
            // The cast holds because a Map input always takes the Map branch of toJson.
            JsonObject.serializer().serialize(encoder, toJson(value) as JsonObject)
        }
    }

    /**
     * For example, mapOf("a" to listOf(1, null)) becomes {"a":[1,null]}; keys go through toString,
     * and any other type is written as its toString in a JSON string.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
