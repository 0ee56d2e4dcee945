package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable

/**
 * Android: no-op. No host registration is needed for native capture.
 */
@Composable
public fun RegisterComposeHostForNativeCapture() {
}
