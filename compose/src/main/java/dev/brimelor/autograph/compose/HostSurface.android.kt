package dev.brimelor.autograph.compose

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack
import dev.brimelor.autograph.context.addAutographScopeOwnerListener
import dev.brimelor.autograph.context.autographScopeOrigin
import dev.brimelor.autograph.context.removeAutographScopeOwnerListener

/**
 * Android: returns a lookup that resolves the scope origin of the current host view.
 */
@Composable
public fun rememberHostSurfaceLookup(): () -> ScopeHandle {
    val view = LocalView.current
    // The origin is looked up on each call, so it follows the view's current scope.
    return remember(view) { { autographScopeOrigin(view) } }
}

/**
 * Android: keeps [origin] linked to [stack], retried on attach and when the nearest scope-owner
 * changes. This is a pure side-effect, kept separate from [rememberHostSurfaceLookup].
 */
@Composable
public fun KeepLinkedToHost(stack: ScopeStack, origin: ProviderOrigin) {
    val view = LocalView.current
    DisposableEffect(view, stack, origin) {
        val link = Runnable { origin.link(stack) }
        // Posting defers the link; a detached view queues it until it attaches.
        view.post(link) // attempt once attached

        val attach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.post(link)
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        }
        view.addOnAttachStateChangeListener(attach)

        // Relinks are posted too, so every link call runs on the view's UI thread.
        val relink: () -> Unit = { view.post(link) }
        view.addAutographScopeOwnerListener(relink)

        onDispose {
            view.removeOnAttachStateChangeListener(attach)
            view.removeAutographScopeOwnerListener(relink)
            // Drops a still-queued link so it cannot run after the effect is disposed.
            view.removeCallbacks(link)
        }
    }
}
