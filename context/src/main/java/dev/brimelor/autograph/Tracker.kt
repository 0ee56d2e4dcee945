package dev.brimelor.autograph

import kotlinx.serialization.json.JsonObject

/** Receives the events the library reports; the library's caller hands it in. */
interface Tracker {
    /** Reports a view of the screen [name] with its [properties]. */
    fun screen(name: String, properties: JsonObject)
}
