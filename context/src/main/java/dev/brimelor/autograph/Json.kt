package dev.brimelor.autograph

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The empty [JsonObject]. */
val emptyJsonObject: JsonObject = JsonObject(emptyMap())

/** This map as a [JsonObject]: the same instance when it already is one. */
fun Map<String, JsonElement>.asJsonObject(): JsonObject = this as? JsonObject ?: JsonObject(this)
