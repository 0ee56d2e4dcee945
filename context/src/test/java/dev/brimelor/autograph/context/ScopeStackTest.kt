/*
 * Checks what ScopeStack.current merges: scopes root-down with deeper keys winning, the screen and
 * section, masks, inactive frames, boundary origins, reparenting into a cycle, and calls on
 * removed handles. Each test starts from a fresh stack.
 */
package dev.brimelor.autograph.context

import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

fun obj(vararg entries: Pair<String, String>) = JsonObject(entries.associate { (k, v) -> k to JsonPrimitive(v) })

class ScopeStackTest {
    private val stack = ScopeStack()

    @Test
    fun currentMergesScreensSectionsMasksAndScopes() {
        val root = stack.push(scope = obj("app" to "demo", "level" to "root"), screen = "home")
        val child = stack.push(scope = obj("level" to "child"), parent = root)
        stack.push(section = "feed")
        // child's level overrides root's, root supplies the screen, and the push without a parent
        // supplies the section.
        assertEquals(AmbientContext(obj("app" to "demo", "level" to "child"), "home", "feed", false), stack.current())

        val sibling = stack.push(scope = obj("other" to "branch"), parent = root)
        // With a second branch under root pushed last, the result keeps only root's scope.
        assertEquals(obj("app" to "demo", "level" to "root"), stack.current().scope)
        stack.remove(sibling)

        val mask = stack.push(screen = "masked")
        stack.maskScreen(mask)
        // Masking the top frame drops both the screen and the section and sets screenMasked, while
        // the scope stays child's.
        assertEquals(AmbientContext(obj("app" to "demo", "level" to "child"), null, null, true), stack.current())
        stack.remove(mask)

        // update rewrites the frame in place, so the new scope and screen show at once.
        stack.update(child, scope = obj("level" to "detail"), screen = "detail", parent = root)
        assertEquals(AmbientContext(obj("app" to "demo", "level" to "detail"), "detail", "feed", false), stack.current())
    }

    @Test
    fun inactiveFramesStayOnTheStackAndPruneTheirSubtree() {
        stack.push(screen = "home")
        val dialog = stack.push(screen = "dialog")
        val options = stack.push(screen = "options")
        stack.push(scope = obj("button" to "ok"), section = "buttons", parent = dialog)

        stack.setActive(dialog, false)
        // The inactive dialog still sits on the stack, but the frame under it adds neither scope
        // nor section.
        assertEquals(AmbientContext(emptyJsonObject, "options", null, false), stack.current())

        stack.setActive(listOf(options, dialog), true)
        stack.setActive(listOf(options), false)
        // The list overload sets every listed frame. With options off, dialog's screen and its
        // child's scope and section come through.
        assertEquals(AmbientContext(obj("button" to "ok"), "dialog", "buttons", false), stack.current())
    }

    @Test
    fun currentFromAnOriginHidesOtherSurfacesAndKeepsSubtreesTogether() {
        val child = stack.push(screen = "child")
        stack.push(screen = "interleaved")
        val host = stack.push(scope = obj("host" to "main"), screen = "host")
        stack.update(child, screen = "child", parent = host)
        val dialog = stack.push(scope = obj("surface" to "dialog"), parent = host, boundary = true)
        stack.push(section = "dialog", parent = dialog)

        // From child's origin, the boundary dialog and its section stay hidden, while host's scope
        // shows.
        assertEquals(AmbientContext(obj("host" to "main"), "interleaved", null, false), stack.current(child))
        assertEquals(
            AmbientContext(obj("host" to "main", "surface" to "dialog"), "interleaved", "dialog", false),
            stack.current(dialog),
        )
        stack.setActive(dialog, false)
        // Deactivating the dialog drops its own scope but keeps the section of the frame under it.
        assertEquals(AmbientContext(obj("host" to "main"), "interleaved", "dialog", false), stack.current(dialog))
    }

    @Test
    fun reparentingUnderItselfOrADescendantFallsBackToTheRoot() {
        val other = stack.push(scope = obj("side" to "other"))
        val frame = stack.push(scope = obj("a" to "1"), parent = other)
        val child = stack.push(scope = obj("b" to "2"), parent = frame)
        assertEquals(obj("side" to "other", "a" to "1", "b" to "2"), stack.current().scope)

        // Reparenting frame under its own child, or under itself, leaves the merged scope empty.
        stack.update(frame, scope = obj("a" to "1"), parent = child)
        assertEquals(emptyJsonObject, stack.current().scope)
        stack.update(frame, scope = obj("a" to "1"), parent = other)
        stack.update(frame, scope = obj("a" to "1"), parent = frame)
        assertEquals(emptyJsonObject, stack.current().scope)
    }

    @Test
    fun callsOnARemovedHandleChangeNothing() {
        val home = stack.push(screen = "home", boundary = true)
        val gone = stack.push(section = "feed", parent = home)
        val child = stack.push(scope = obj("k" to "v"), parent = gone)
        stack.remove(gone)
        val before = stack.current(child)
        // Removing gone keeps child under home: child still sees home's screen but not gone's
        // section.
        assertEquals(AmbientContext(obj("k" to "v"), "home", null, false), before)

        stack.update(gone, screen = "other")
        stack.maskScreen(gone)
        stack.setActive(gone, false)
        stack.setActive(listOf(gone), false)
        stack.remove(gone)
        // Each call on the removed handle must leave both results as they were.
        assertEquals(before, stack.current(child))
        assertEquals(before, stack.current())
    }
}
