package dev.brimelor.autograph.context

/**
 * Remembers the last reported screen so the next screen view can name its
 * predecessor. `@Volatile` so a write on one thread is visible to reads on
 * another.
 */
class ScreenHistory {
    @Volatile
    var lastScreen: String? = null
        private set

    /** Records [name] as the last screen and returns the one recorded before it, if any. */
    fun record(name: String): String? {
        // Returns null on the first call; recording the same name twice returns that name.
        val previous = lastScreen
        lastScreen = name
        return previous
    }
}
