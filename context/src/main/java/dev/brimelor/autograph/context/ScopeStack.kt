package dev.brimelor.autograph.context

import dev.brimelor.autograph.asJsonObject
import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.math.min

/**
 * The ordered stack of scope frames behind the ambient context.
 *
 * ### Chronological stack with state patching
 *
 * Frames are pushed and removed like a call stack; a state change to a live
 * frame ([update], [maskScreen], [setActive]) mutates that frame in place
 * rather than moving it. Every change recomputes the merged picture
 * synchronously, so [current] reflects it as soon as the call returns:
 *
 * - A [ScopeFrame.maskScreen] frame clears the screen and section set by the
 *   frames before it.
 * - The last live [screen][ScopeFrame.screen] frame fronts the context; a
 *   [section][ScopeFrame.section]-only frame keeps the current screen and
 *   only replaces the section.
 * - Scope entries are merged by [resolveScope].
 *
 * ### Inactive ancestors prune subtrees
 *
 * An inactive frame disables its whole subtree: it is excluded along with
 * every frame nested under it, wherever those frames sit in the chronological
 * stack — pruning keys on **parent links**, not on stack position.
 *
 * ### Boundaries confine scopes to their own surface
 *
 * When read from an origin, [current] leaves out every frame that sits under
 * a [boundary][ScopeFrame.boundary] still on the stack, unless that frame
 * belongs to the origin's own surface.
 */
class ScopeStack {
    /** Remembers the last reported screen; see [ScreenHistory]. */
    val screenHistory = ScreenHistory()

    private val frames = mutableListOf<ScopeFrame>()

    @Volatile
    private var snapshot: AmbientContext = AmbientContext.empty

    /** Pushes a frame that is not a boundary; see the other [push]. */
    fun push(
        scope: Map<String, JsonElement> = emptyJsonObject,
        screen: String? = null,
        section: String? = null,
        parent: ScopeHandle? = null,
    ): ScopeHandle = push(scope, screen, section, parent, false)

    /**
     * Appends a frame nested under [parent] (or at the root when it is null)
     * and returns its handle. A [boundary] frame hides the frames nested under
     * it from other origins' [current]; see the class docs.
     */
    fun push(
        scope: Map<String, JsonElement> = emptyJsonObject,
        screen: String? = null,
        section: String? = null,
        parent: ScopeHandle? = null,
        boundary: Boolean,
    ): ScopeHandle {
        val frame = ScopeFrame(
            scope = scope.asJsonObject(),
            screen = screen,
            section = section,
            parent = parent?.frame,
            boundary = boundary,
        )
        frames += frame
        snapshot = recompute()
        return ScopeHandle(frame)
    }

    /**
     * Overwrites a **live** frame's scope, screen, section and parent in
     * place. A [parent] that is the frame itself or nested under it would
     * form a cycle, so the frame moves to the root instead. Updating a handle
     * that is no longer on the stack is a no-op. The frame keeps its identity
     * either way, so nesting under it survives.
     */
    fun update(
        handle: ScopeHandle,
        scope: Map<String, JsonElement> = emptyJsonObject,
        screen: String? = null,
        section: String? = null,
        parent: ScopeHandle? = null,
    ) {
        val frame = handle.frame
        // Identity scan rather than contains(), which would use equals().
        if (frames.none { it === frame }) return
        val newScope = scope.asJsonObject()
        // Re-parenting under itself or a descendant would form a cycle; fall back to root.
        val requested = parent?.frame
        // encloses(frame, requested) is true when requested is the frame itself or lies beneath
        // it, so re-parenting there would close a loop.
        val newParent = if (requested != null && encloses(frame, requested)) null else requested
        // Skip the recompute when nothing changed.
        if (frame.scope == newScope && frame.screen == screen && frame.section == section && frame.parent === newParent) return
        frame.scope = newScope
        frame.screen = screen
        frame.section = section
        frame.parent = newParent
        snapshot = recompute()
    }

    /**
     * Sets [ScopeFrame.maskScreen] on a live frame after [push]. A no-op for a
     * handle no longer on the stack or an already masked frame.
     */
    fun maskScreen(handle: ScopeHandle) {
        val frame = handle.frame
        if (frames.any { it === frame } && !frame.maskScreen) {
            frame.maskScreen = true
            snapshot = recompute()
        }
    }

    /**
     * Keeps a frame on the stack without it contributing to the ambient
     * context — see the class docs. Writing an equal value is a no-op, so the
     * snapshot recompute is skipped. A handle no longer on the stack is
     * ignored, like in [update].
     */
    fun setActive(handle: ScopeHandle, active: Boolean) {
        val frame = handle.frame
        if (frames.any { it === frame } && frame.active != active) {
            frame.active = active
            snapshot = recompute()
        }
    }

    /**
     * Writes [active] to several frames with a single recompute, so the
     * snapshot never pairs one frame's new state with another's old one.
     * Frames not on the stack or already at [active] are skipped, so only
     * effective changes recompute.
     */
    fun setActive(handles: List<ScopeHandle>, active: Boolean) {
        var changed = false
        for (handle in handles) {
            val frame = handle.frame
            if (frames.any { it === frame } && frame.active != active) {
                frame.active = active
                changed = true
            }
        }
        if (changed) snapshot = recompute()
    }

    /** Removes a frame; recomputes only if it was on the stack. */
    fun remove(handle: ScopeHandle) {
        // Children of a removed frame keep their parent link, but an ancestor that is off the
        // stack never prunes them or confines them.
        if (frames.remove(handle.frame)) snapshot = recompute()
    }

    /** The merged ambient context of the whole stack, as of the last change. */
    fun current(): AmbientContext = snapshot

    /**
     * The merged picture as seen by [origin]. The origin's own surface is its
     * lineage plus the frames beneath it with no boundary in between. Two
     * filters, then the shared fold:
     *  - a frame under a [boundary][ScopeFrame.boundary] still on the stack
     *    is left out unless it belongs to the origin's surface;
     *  - a frame under an [inactive][ScopeFrame.active] ancestor on the stack
     *    is left out, unless that ancestor belongs to the origin's surface.
     *
     * Survivors are ordered by the earliest stack position among themselves
     * and their surviving descendants, then by depth, which keeps a subtree
     * together when other frames are interleaved chronologically.
     */
    fun current(origin: ScopeHandle): AmbientContext {
        val originFrame = origin.frame
        // Includes the origin itself and every ancestor, whether or not they are still on the
        // stack.
        val lineage = generateSequence(originFrame) { it.parent }.toHashSet()
        // Hash indexes keep the membership and rank lookups O(1).
        val onStack = frames.toHashSet()
        val fromOrigin: (ScopeFrame) -> Boolean = {
            frame ->
            lineage.contains(frame) || isBeneathWithoutBoundary(frame, originFrame, onStack)
        }
        // filter keeps chronological order; the rank sort below regroups subtrees.
        val survivors = frames.filter {
            frame ->
            !(
                (!fromOrigin(frame) && isUnderABoundary(frame, onStack)) ||
                    hasInactiveAncestorOn(frame, onStack, fromOrigin)
                )
        }
        val index = HashMap<ScopeFrame, Int>(survivors.size * 2) // load factor → ~2n, no rehash for n frames
        survivors.forEachIndexed { i, frame -> index[frame] = i } // stack position of each survivor
        // Each survivor's rank is the lowest index among itself and its surviving descendants.
        // With survivors B(0, child of A), X(1), A(2): A and B get rank 0 and X gets rank 1.
        val rank = HashMap<ScopeFrame, Int>(survivors.size * 2)
        for (frame in survivors) {
            var ancestor: ScopeFrame? = frame
            while (ancestor != null) {
                val own = index[ancestor] // null for ancestors that did not survive
                // A survivor is seeded with its own index; its descendants can only lower it.
                if (own != null) rank[ancestor] = min(rank[ancestor] ?: own, index.getValue(frame))
                ancestor = ancestor.parent
            }
        }
        // In the example above this yields A, B, X, so the parent folds before its child.
        // sortedWith is stable, so ties in rank and depth keep stack order.
        return resolve(survivors.sortedWith(compareBy({ rank.getValue(it) }, ::depth)))
    }

    /**
     * Whether [frame] sits strictly below [ancestor] with no on-stack
     * [boundary][ScopeFrame.boundary] among [frame] and the frames between
     * them. [ancestor] itself is not beneath itself.
     */
    private fun isBeneathWithoutBoundary(
        frame: ScopeFrame,
        ancestor: ScopeFrame,
        onStack: Set<ScopeFrame>,
    ): Boolean {
        var current: ScopeFrame? = frame
        while (current != null && current !== ancestor) {
            // A boundary that has been removed no longer confines anything.
            if (current.boundary && onStack.contains(current)) return false
            current = current.parent
        }
        // The walk ends at null when ancestor is not in the chain.
        return current === ancestor && frame !== ancestor
    }

    /** Whether [frame] or any of its ancestors is a boundary still on the stack. */
    private fun isUnderABoundary(frame: ScopeFrame, onStack: Set<ScopeFrame>): Boolean =
        generateSequence(frame) { it.parent }.any { it.boundary && onStack.contains(it) }

    /** The whole stack in chronological order, minus the frames pruned by inactive ancestors. */
    private fun recompute(): AmbientContext {
        val onStack = frames.toHashSet()
        // Nothing is exempt here, so every inactive on-stack ancestor prunes. Boundaries are
        // ignored in the global snapshot.
        return resolve(frames.filter { frame -> !hasInactiveAncestorOn(frame, onStack) { false } })
    }

    /**
     * Whether any *strict* ancestor of [frame] is inactive and still on the
     * stack, ignoring ancestors that [exempt] accepts. The parent chain is
     * walked unfiltered; ancestors off the stack simply never match.
     */
    private fun hasInactiveAncestorOn(
        frame: ScopeFrame,
        onStack: Set<ScopeFrame>,
        exempt: (ScopeFrame) -> Boolean,
    ): Boolean = generateSequence(frame.parent) { it.parent }
        .any { ancestor -> !ancestor.active && onStack.contains(ancestor) && !exempt(ancestor) }

    /**
     * Folds [candidates] in order, counting only active frames: a masking
     * frame clears the screen and section, a screen frame sets both, and a
     * section-only frame replaces the section. Shared by [recompute]
     * (chronological stack) and the origin-scoped [current]; they differ only
     * in which frames feed it.
     */
    private fun resolve(candidates: List<ScopeFrame>): AmbientContext {
        // Only the frame's own flag is checked here; ancestor pruning happens in the callers.
        val live = candidates.filter { it.active }
        if (live.isEmpty()) return AmbientContext.empty
        var screen: String? = null
        var section: String? = null
        var screenMasked = false
        for (frame in live) {
            // Branch order matters: a masking frame that also names a screen still clears it.
            when {
                frame.maskScreen -> {
                    screen = null
                    section = null
                    screenMasked = true
                }
                frame.screen != null -> {
                    screen = frame.screen
                    // A screen frame with a null section clears any earlier section.
                    section = frame.section
                    screenMasked = false
                }
                // After a mask, a section-only frame sets the section while the screen stays null
                // and screenMasked stays true.
                frame.section != null -> section = frame.section
            }
        }
        return AmbientContext(resolveScope(live), screen, section, screenMasked)
    }

    /**
     * Lineage-aware scope resolution, shared by [resolve]. When several frames
     * carry scope entries, only those that are an ancestor or descendant of
     * every other scoped frame take part, so sibling branches drop out. They
     * are merged from the root down, so deeper frames win on shared keys.
     */
    private fun resolveScope(live: List<ScopeFrame>): JsonObject {
        val scoped = live.filter { it.scope.isNotEmpty() }
        if (scoped.isEmpty()) return emptyJsonObject
        // A lone scoped frame is returned as is, with no lineage check.
        if (scoped.size == 1) return scoped[0].scope
        // Drop frames on sibling branches.
        val unambiguous = scoped.filter {
            inner ->
            scoped.all { other -> encloses(inner, other) || encloses(other, inner) }
        }
        return unambiguous.sortedBy(::depth).fold(emptyJsonObject) { acc, frame ->
            if (acc.isEmpty()) frame.scope else JsonObject(acc + frame.scope)
        }
    }

    /** Whether [frame] is [other] itself or one of its ancestors. */
    private fun encloses(frame: ScopeFrame, other: ScopeFrame): Boolean =
        generateSequence(other) { it.parent }.any { it === frame }

    /** Number of ancestors above [frame]. */
    private fun depth(frame: ScopeFrame): Int {
        var depth = 0
        var ancestor = frame.parent
        while (ancestor != null) {
            depth++
            ancestor = ancestor.parent
        }
        return depth
    }
}
