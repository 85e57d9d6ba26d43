/*
 * Draws one domain row with the remove_rule label: it looks up the domain by index and remembers a
 * callback that calls onRemoveBlock with that domain. It skips rendering when its inputs are known
 * unchanged, and the composer and trace calls are opened and closed in matching pairs.
 */
package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BlockRowContent(
  private val items: List<String>,
  private val onRemoveBlock: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    if (changed and 6 == 0) {
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    }
    // If the index bits (mask 0x30) were not set by the caller, 32 marks a changed index and 16 an
    // unchanged one.
    if (changed and 0x30 == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // For example, a same scope (2) and same index (16) still need 0x80 from changed before the
    // row is skipped.
    if (dirty and 0x93 == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        -632812321,
        dirty,
        -1,
        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
      )
    }
    // The index must be below items.size, or this throws.
    val domain = items[index]
    composer.startReplaceGroup(1845307110)
    sourceInformation(composer, "CN(domain)*234@10130L25,234@10090L65:ContentBlockerScreen.kt#4b5aeq")
    val removeLabel = R.string.remove_rule
    sourceInformationMarkerStart(composer, 1445000597, "CC(remember):ContentBlockerScreen.kt#9igjgp")
    val invalid = composer.changed(onRemoveBlock) or composer.changed(domain)
    var remembered: Any? = composer.rememberedValue()
    // Composer.Empty means no callback is stored yet, so one is created on the first composition.
    if (invalid || remembered === Composer.Empty) {
      remembered = { onRemoveBlock(domain) }
      composer.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onRemove = remembered as () -> Unit
    sourceInformationMarkerEnd(composer)
    DomainRow(domain, removeLabel, onRemove, composer, 0x0 /* 0 */)
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
