/*
 * Checks that emitScreenView reports every call, adds previous_screen only when the last screen
 * differs, and records the name in screenHistory.
 */
package dev.brimelor.autograph.context

import dev.brimelor.autograph.AutographInternalApi
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(AutographInternalApi::class)
class ScreenEmitTest {
    @Test
    fun screenViewsNameADifferingPreviousScreen() {
        val views = mutableListOf<Pair<String, JsonObject>>()
        val tracker = object : Tracker {
            override fun screen(name: String, properties: JsonObject) {
                views += name to properties
            }
        }
        val stack = ScopeStack()
        stack.emitScreenView(tracker, "home")
        // A repeated name is still reported, but with empty properties.
        stack.emitScreenView(tracker, "home")
        stack.emitScreenView(tracker, "settings")
        assertEquals(
            listOf("home" to emptyJsonObject, "home" to emptyJsonObject, "settings" to obj("previous_screen" to "home")),
            views,
        )
        // lastScreen holds the name from the latest call.
        assertEquals("settings", stack.screenHistory.lastScreen)
    }
}
