/*
 * Test helpers: json builds string-valued objects, ComposeHostView exposes a scene's semantics
 * through a View, and Block places fixed-size squares.
 */
package dev.brimelor.autograph.compose

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.RuntimeEnvironment

/**
 * Entries keep their order, and with a repeated key the last value wins.
 */
fun json(vararg entries: Pair<String, String>) = JsonObject(entries.associate { (k, v) -> k to JsonPrimitive(v) })

/** Stands in for Compose-on-Android's host view: a View whose semantics are an ImageComposeScene's. */
class ComposeHostView(private val owner: () -> SemanticsOwner) : View(RuntimeEnvironment.getApplication()), RootForTest {
    override val density = Density(1f)
    // The owner is read on each access, so the scene can be created after the view, as
    // composeMarkedTree does.
    override val semanticsOwner get() = owner()

    @Deprecated("Unused here")
    override val textInputService get() = error("unused")

    override fun sendKeyEvent(keyEvent: KeyEvent) = false
}

/** A square of [size] pixels placed at ([x], [y]) in its parent, its children at its origin. */
@Composable
fun Block(x: Int, y: Int, size: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) = Layout(
    content,
    Modifier.layout { measurable, _ ->
        val placeable = measurable.measure(Constraints.fixed(size, size))
        // The node still reports a size by size box but shifts its content by (x, y), so Block(25,
        // 25, 50) covers 25..75 on both axes of its parent.
        layout(size, size) { placeable.place(x, y) }
    }.then(modifier),
) { measurables, _ ->
    val placeables = measurables.map { it.measure(Constraints()) }
    layout(size, size) { placeables.forEach { it.place(0, 0) } }
}
