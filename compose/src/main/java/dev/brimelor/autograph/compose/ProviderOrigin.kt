package dev.brimelor.autograph.compose

import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack

/**
 * The scope origin of a provider's content: a boundary frame kept nested under the host's current
 * scope origin, which [hostSurface] (see [rememberHostSurfaceLookup]) looks up.
 */
public class ProviderOrigin(private val hostSurface: () -> ScopeHandle) {
    /** The provider's frame, which its content nests under and reads from; null before the first [link]. */
    public var handle: ScopeHandle? = null
        private set

    /** Pushes the provider's frame under the host's origin, or moves it there once it is pushed. */
    public fun link(stack: ScopeStack) {
        val linked = handle
        if (linked == null) {
            handle = stack.push(parent = hostSurface(), boundary = true)
        } else {
            stack.update(linked, parent = hostSurface())
        }
    }
}
