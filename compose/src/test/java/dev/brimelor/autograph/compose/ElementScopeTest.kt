/*
 * Checks that the element scope marker writes its properties into the unmerged semantics tree and
 * follows recomposition, and that a resolver remembered under a ComposeHostView resolves taps
 * against the marked tree. composeMarkedTree builds one scene with two resolvers, one under a
 * plain View and one under the host view, and both resolver tests read that scene through resolve.
 * Every test must assign scene, since close runs after each one.
 */
package dev.brimelor.autograph.compose

import android.view.View
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ElementScopeTest {
    private lateinit var scene: ImageComposeScene
    private lateinit var root: LayoutCoordinates
    private lateinit var resolver: ElementResolver
    private lateinit var plainResolver: ElementResolver

    @After
    fun close() = scene.close()

    /**
     * Walks the tree node first, then its children in order, collecting every marker value;
     * starting from the unmerged root shows each marker on its own node.
     */
    private fun markers(node: SemanticsNode = scene.semanticsOwners.single().unmergedRootSemanticsNode): List<JsonObject> =
        listOfNotNull(node.config.getOrNull(AutocaptureScopeKey)) + node.children.flatMap(::markers)

    @Test
    fun markerPutsItsPropertiesOnTheElementSemantics() {
        val properties = mutableStateOf(json("button" to "ok"))
        scene = ImageComposeScene(100, 100) { Block(0, 0, 10, Modifier.autographElementScopeMarker(properties.value)) }
        scene.render()
        assertEquals(listOf(json("button" to "ok")), markers())

        // Finding a single marker both before and after the change shows that update replaced the
        // node's properties rather than adding a second marker.
        properties.value = json("button" to "cancel")
        scene.render()
        assertEquals(listOf(json("button" to "cancel")), markers())
    }

    private fun resolve(x: Float, y: Float, with: ElementResolver = resolver) = with.resolve(root, Offset(x, y))?.properties

    private fun composeMarkedTree() {
        val host = ComposeHostView { scene.semanticsOwners.single() }
        scene = ImageComposeScene(100, 100) {
            CompositionLocalProvider(LocalView provides View(RuntimeEnvironment.getApplication())) {
                plainResolver = rememberElementResolver()
            }
            CompositionLocalProvider(LocalView provides host) {
                resolver = rememberElementResolver()
                Block(0, 0, 100, Modifier.onGloballyPositioned { root = it }) {
                    // The outer marker spans 0..80, first spans 0..50, top spans 25..75, and the
                    // unmarked block spans 60..80 by 0..20. A tap at (10, 10) hits outer and then
                    // first, and first's k overrides outer's; (90, 90) lies outside every marker.
                    Block(0, 0, 80, Modifier.autographElementScopeMarker(json("screen" to "home", "k" to "outer"))) {
                        Block(0, 0, 50, Modifier.autographElementScopeMarker(json("k" to "first", "a" to "1")))
                        Block(25, 25, 50, Modifier.autographElementScopeMarker(json("k" to "top")))
                        Block(60, 0, 20)
                    }
                }
            }
        }
        scene.render()
    }

    @Test
    fun resolverMergesNestedMarkersAtTheTapAndFindsNothingOutside() {
        composeMarkedTree()
        assertEquals(json("screen" to "home", "k" to "first", "a" to "1"), resolve(10f, 10f))
        assertNull(resolve(90f, 90f))
        // The same tap finds nothing through the resolver remembered under the plain View.
        assertNull(resolve(10f, 10f, plainResolver))
    }

    @Test
    fun laterSiblingsLieOnTopAndUnmarkedElementsTakeTheirParentsScope() {
        composeMarkedTree()
        // (30, 30) lies in both first and top. Top is placed later, so it wins and first's a never
        // appears. (70, 10) hits only the unmarked block, so outer's scope is kept.
        assertEquals(json("screen" to "home", "k" to "top"), resolve(30f, 30f))
        assertEquals(json("screen" to "home", "k" to "outer"), resolve(70f, 10f))
    }
}
