package net.veldevel.android

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import net.veldevel.android.account.OrgLogoCache
import net.veldevel.android.account.ServerNode

// The node's organisation logo, or null when the cache yields no bitmap.
internal suspend fun enterpriseLogo(logos: OrgLogoCache, node: ServerNode): ImageBitmap? =
    logos.load(node.orgLogo)?.asImageBitmap()
