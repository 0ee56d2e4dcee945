// Stand-in for Compose-on-Android's LocalView, which ships only in Android's Compose artifact and
// in no jar served here: the CompositionLocal that holds the View hosting the composition.
package androidx.compose.ui.platform

import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

public val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
