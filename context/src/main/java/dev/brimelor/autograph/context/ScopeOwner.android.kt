package dev.brimelor.autograph.context

import android.view.View
import dev.brimelor.autograph.emptyJsonObject
import java.util.WeakHashMap

// Weak maps, so that views that are gone leave no state behind.
private val scopeOwners = WeakHashMap<View, ScopeHandle>()
private val scopeOwnerListeners = WeakHashMap<View, MutableList<() -> Unit>>()

// The origin of a view that no owner encloses: a frame on no stack, so it sees only the frames
// outside every boundary.
private val unownedOrigin = ScopeHandle(ScopeFrame(emptyJsonObject, null, null, null, false))

/** The handle of the nearest scope owner among [view] and its ancestors. */
fun autographScopeOrigin(view: View): ScopeHandle =
    view.selfAndAncestors().firstNotNullOfOrNull { scopeOwners[it] } ?: unownedOrigin

private fun View.selfAndAncestors(): Sequence<View> = generateSequence(this) { it.parent as? View }

/**
 * Makes this view the scope owner of [handle] for itself and the views beneath it, or no owner
 * when [handle] is null, and tells the owner listeners of those views.
 */
fun View.setAutographScopeOwner(handle: ScopeHandle?) {
    if (handle == null) scopeOwners.remove(this) else scopeOwners[this] = handle
    scopeOwnerListeners
        .filterKeys { view -> view.selfAndAncestors().any { it === this } }
        .values.flatten()
        .forEach { it() }
}

/** Calls [listener] when the nearest scope owner of this view may have changed. */
fun View.addAutographScopeOwnerListener(listener: () -> Unit) {
    scopeOwnerListeners.getOrPut(this) { mutableListOf() } += listener
}

/** Stops calling a [listener] added with [addAutographScopeOwnerListener]. */
fun View.removeAutographScopeOwnerListener(listener: () -> Unit) {
    scopeOwnerListeners[this]?.remove(listener)
}
