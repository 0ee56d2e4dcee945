package dev.brimelor.autograph.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.serialization.json.JsonObject

/** The semantics key under which an element carries its element scope properties. */
internal val AutocaptureScopeKey = SemanticsPropertyKey<JsonObject>("AutographElementScope")

/** Puts [properties] on the element's semantics under [AutocaptureScopeKey]. */
internal data class AutocaptureScopeElement(val properties: JsonObject) : ModifierNodeElement<AutocaptureScopeNode>() {
    override fun create(): AutocaptureScopeNode = AutocaptureScopeNode(properties)

    // The node's semantics are invalidated on update by Compose itself.
    override fun update(node: AutocaptureScopeNode) {
        node.properties = properties
    }
}

internal class AutocaptureScopeNode(var properties: JsonObject) : Modifier.Node(), SemanticsModifierNode {
    override fun SemanticsPropertyReceiver.applySemantics() {
        this[AutocaptureScopeKey] = properties
    }
}
