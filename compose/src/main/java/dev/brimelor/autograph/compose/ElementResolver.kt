package dev.brimelor.autograph.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonObject

/** Resolves a tap to the element scope it lands in; see [rememberElementResolver]. */
public interface ElementResolver {
    /** The target of a tap at [position] in [root]'s coordinates, or null. */
    public fun resolve(root: LayoutCoordinates, position: Offset): AutocaptureTarget?
}

/** What a tap resolves to: the merged element scope [properties]. */
public class AutocaptureTarget(public val properties: JsonObject)

/**
 * Hit-tests the semantics tree under [node] at [position] in root coordinates, children drawn
 * later on top. The target is the deepest marked element that contains the position, with the
 * properties of the markers around it merged root-down, deeper winning; null when none does.
 */
internal fun resolveTapAt(node: SemanticsNode, position: Offset): AutocaptureTarget? {
    var properties: JsonObject? = null
    var hit: SemanticsNode? = node.takeIf { it.boundsInRoot.contains(position) }
    while (hit != null) {
        val own = hit.config.getOrNull(AutocaptureScopeKey)
        if (own != null) properties = JsonObject((properties ?: emptyJsonObject) + own)
        hit = hit.children.lastOrNull { it.boundsInRoot.contains(position) }
    }
    return properties?.let(::AutocaptureTarget)
}
