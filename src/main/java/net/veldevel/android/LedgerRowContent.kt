package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.veldevel.android.subscription.LedgerEntry

/** Draws the ledger row at the given index using the shop's catalog. */
internal class LedgerRowContent(
  private val items: List<LedgerEntry>,
  private val shop: ShopState,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    // An index outside items makes get throw.
    val entry: LedgerEntry = items.get(index)
    // The catalog is read from shop each time this row is drawn.
    LedgerRow(entry, shop.catalog)
  }
}

/** The wallet list's ledger row at [index]. */
@Composable
internal fun LazyItemScope.ledgerRow(items: List<LedgerEntry>, shop: ShopState, index: Int) =
  LedgerRowContent(items, shop)(this, index)
