package dev.brimelor.autograph.context

import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonObject

/**
 * One entry of a [ScopeStack]. A plain class: the stack tells frames apart by
 * identity. [scope], [screen], [section] and [parent] are rewritten in place by
 * [ScopeStack.update]; [maskScreen] and [active] by the stack's other calls.
 */
internal class ScopeFrame(
    var scope: JsonObject,
    var screen: String?,
    var section: String?,
    var parent: ScopeFrame?,
    val boundary: Boolean,
) {
    var maskScreen: Boolean = false
    var active: Boolean = true
}

/** The caller's reference to a frame pushed onto a [ScopeStack]. */
class ScopeHandle internal constructor(internal val frame: ScopeFrame)

/** The merged ambient context that [ScopeStack.current] returns. */
data class AmbientContext(
    val scope: JsonObject,
    val screen: String?,
    val section: String?,
    val screenMasked: Boolean,
) {
    companion object {
        val empty = AmbientContext(emptyJsonObject, null, null, false)
    }
}
