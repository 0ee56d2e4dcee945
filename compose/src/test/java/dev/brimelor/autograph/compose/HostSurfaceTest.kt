/*
 * Checks that the host surface lookup follows the scope owners set on the composition's view and
 * on its parent. Also checks that KeepLinkedToHost links a ProviderOrigin once the view is
 * attached, relinks it when the owner changes, and stops after the scene closes. Both owners are
 * boundary frames on one stack, and idle runs the main looper's pending work before each check.
 */
package dev.brimelor.autograph.compose

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalView
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack
import dev.brimelor.autograph.context.setAutographScopeOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostSurfaceTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val parent = FrameLayout(activity)
    private val view = View(activity).also(parent::addView)
    private val stack = ScopeStack()
    private val ownerA = stack.push(scope = json("owner" to "a"), boundary = true)
    private val ownerB = stack.push(scope = json("owner" to "b"), boundary = true)

    private fun compose(content: @Composable () -> Unit) =
        ImageComposeScene(10, 10) { CompositionLocalProvider(LocalView provides view, content) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun lookupFollowsTheNearestScopeOwnerOfTheHostView() {
        lateinit var lookup: () -> ScopeHandle
        // The scene is closed at once, yet each later call still reads the owners as they are at
        // that moment.
        compose { lookup = rememberHostSurfaceLookup() }.close()
        val unowned = lookup()
        assertNotSame(ownerA, unowned)
        // With no owner set, the lookup returns a frame on no stack whose merged scope is empty.
        assertEquals(json(), stack.current(unowned).scope)

        parent.setAutographScopeOwner(ownerA)
        assertSame(ownerA, lookup())
        // The view's own owner is nearer than its parent's, and clearing it falls back to the
        // parent's owner.
        view.setAutographScopeOwner(ownerB)
        assertSame(ownerB, lookup())
        view.setAutographScopeOwner(null)
        assertSame(ownerA, lookup())
    }

    @Test
    fun keepLinkedToHostLinksOnAttachAndRelinksUntilDisposed() {
        parent.setAutographScopeOwner(ownerA)
        lateinit var origin: ProviderOrigin
        val scene = compose {
            val lookup = rememberHostSurfaceLookup()
            origin = remember { ProviderOrigin(lookup) }
            KeepLinkedToHost(stack, origin)
        }
        idle()
        // The parent is not attached to a window yet, so nothing has been linked.
        assertNull(origin.handle)

        activity.setContentView(parent)
        idle()
        val scope = { stack.current(origin.handle!!).scope }
        assertEquals(json("owner" to "a"), scope())
        parent.setAutographScopeOwner(ownerB)
        idle()
        assertEquals(json("owner" to "b"), scope())

        // Once the scene is closed, neither an owner change nor detaching and reattaching the
        // parent moves the frame off ownerB.
        scene.close()
        parent.setAutographScopeOwner(ownerA)
        idle()
        assertEquals(json("owner" to "b"), scope())
        (parent.parent as FrameLayout).removeView(parent)
        activity.setContentView(parent)
        idle()
        assertEquals(json("owner" to "b"), scope())
    }
}
