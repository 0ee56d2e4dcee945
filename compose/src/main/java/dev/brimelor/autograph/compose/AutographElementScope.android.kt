package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject

/**
 * Android implementation: appends an [AutocaptureScopeElement] carrying [properties] to the
 * modifier chain.
 */
@Composable
public fun Modifier.autographElementScopeMarker(properties: JsonObject): Modifier = then(
    AutocaptureScopeElement(properties),
)
