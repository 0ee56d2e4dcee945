package dev.brimelor.autograph

/** Marks the library's internal API, which callers must opt in to. */
@RequiresOptIn(message = "Internal autograph API.", level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class AutographInternalApi
