package net.veldevel.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// List item shown on the usage screen while data is loading.
internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = (Modifier.fillMaxWidth()))
}
