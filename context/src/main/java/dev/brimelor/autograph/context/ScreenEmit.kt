package dev.brimelor.autograph.context

import dev.brimelor.autograph.AutographInternalApi
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Records [name] in the stack's [ScreenHistory] and reports a screen view,
 * stamping `previous_screen` when the previously recorded screen exists and
 * differs from [name].
 */
@AutographInternalApi
fun ScopeStack.emitScreenView(tracker: Tracker, name: String) {
    // History is updated even for a repeat. Reporting the same screen twice therefore omits
    // previous_screen, and so does the very first view.
    val previous = screenHistory.record(name)?.takeIf { it != name }
    tracker.screen(name, previous.withPreviousScreen())
}

private fun String?.withPreviousScreen(): JsonObject = if (this != null) {
    JsonObject(mapOf("previous_screen" to JsonPrimitive(this)))
} else {
    emptyJsonObject
}
