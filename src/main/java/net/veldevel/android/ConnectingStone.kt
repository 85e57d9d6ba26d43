package net.veldevel.android

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

val artwork24: @Composable () -> Unit = { StoneArtwork({ 0.24f }) }

/**
 * Surface supplies the Material3 theme's background and content color; each surface variant wraps
 * the matching artwork.
 */
val surface24: @Composable () -> Unit = { Surface(content = artwork24) }

val artwork425: @Composable () -> Unit = { StoneArtwork({ 0.425f }) }

val surface425: @Composable () -> Unit = { Surface(content = artwork425) }

val artwork67: @Composable () -> Unit = { StoneArtwork({ 0.67f }) }

val surface67: @Composable () -> Unit = { Surface(content = artwork67) }

/**
 * Progress is passed as a lambda, so null here is a distinct case from any fraction.
 */
val artworkNull: @Composable () -> Unit = { StoneArtwork({ null }) }

val surfaceNull: @Composable () -> Unit = { Surface(content = artworkNull) }

val artworkTwo: @Composable () -> Unit = { StoneArtwork({ null }, progress2 = { 0.35f }) }

val surfaceTwo: @Composable () -> Unit = { Surface(content = artworkTwo) }
