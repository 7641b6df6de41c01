/*
 * Keeps the server's sm object as JSON text in the user Preferences node; load parses it back, and
 * save replaces or removes it.
 */
package io.telbetro.common

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.prefs.Preferences

/**
 * 在本机（java.util.prefs）保存服务器下发的 sm，下次 authorize 时带上
 */
internal object SmStore {

    private val preferences = Preferences.userNodeForPackage(SmStore::class.java)

    fun load(): JsonObject? {
        // Throws if the stored text is not valid JSON or not a JSON object.
        return preferences.get("sm", null)?.let { Json.parseToJsonElement(it).jsonObject }
    }

    /**
     * A null sm removes the stored one.
     */
    fun save(sm: JsonObject?) {
        if (sm == null) preferences.remove("sm") else preferences.put("sm", sm.toString())
    }
}
