/*
 * Renders one lazy list row: it reads the domain at the given index, keeps a remove callback bound
 * to that domain across recompositions, and passes both to DomainRow with the remove_exception
 * label. Each start call on the composer or tracer is paired with an end call.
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

internal class AllowRowContent(
  private val items: List<String>,
  private val onRemoveAllow: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    // If the caller left the scope bits (mask 6) unset, the composer is asked: 4 means changed, 2
    // means same.
    if (changed and 6 == 0) {
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    }
    if (changed and 0x30 == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Skips only when scope and index read as same (2 and 16), changed has 0x80 set, bit 1 is
    // clear and skipping is allowed.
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
    val domain = items[index]
    composer.startReplaceGroup(-812539655)
    sourceInformation(composer, "CN(domain)*158@6674L25,158@6629L70:ContentBlockerScreen.kt#4b5aeq")
    val removeLabel = R.string.remove_exception
    sourceInformationMarkerStart(composer, -1411682883, "CC(remember):ContentBlockerScreen.kt#9igjgp")
    // The non-short-circuit or makes both changed checks run on every pass.
    val invalid = composer.changed(onRemoveAllow) or composer.changed(domain)
    var remembered: Any? = composer.rememberedValue()
    // The lambda is rebuilt only when the callback or domain changed or nothing is stored yet.
    if (invalid || remembered === Composer.Empty) {
      remembered = { onRemoveAllow(domain) }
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
