/*
 * Builds a resolver that maps a tap position to an autocapture target by hit-testing the current
 * host view's unmerged semantics tree.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.LocalView

@Composable
public fun rememberElementResolver(): ElementResolver {
    val view = LocalView.current
    // Keyed on the view, so a new resolver is built only when the host view changes.
    return remember(view) {
        // Hit-tests the host's unmerged semantics tree at the position converted to root coordinates.
        object : ElementResolver {
            override fun resolve(root: LayoutCoordinates, position: Offset): AutocaptureTarget? {
                // Hosts that are not a RootForTest yield no target.
                val compose = view as? RootForTest ?: return null
                // Converts the position from the given coordinates' local space to root
                // coordinates before hit-testing.
                return resolveTapAt(
                    compose.semanticsOwner.unmergedRootSemanticsNode,
                    root.localToRoot(position),
                )
            }
        }
    }
}
