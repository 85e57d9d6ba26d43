package net.veldevel.android

import java.util.Comparator

import kotlin.comparisons.compareValues

import net.veldevel.android.subscription.LedgerEntry

/** Orders ledger entries newest first. */
public class LedgerNewestFirstComparator<T> : Comparator<T> {
  /**
   * Reversed operands sort newest first, so createdAt 9 comes before 4; a non-LedgerEntry argument
   * fails the cast.
   */
  override fun compare(a: T, b: T): Int = compareValues((b as LedgerEntry).createdAt, (a as LedgerEntry).createdAt)
}

/** Newest-first order of the wallet's ledger entries. */
internal fun ledgerNewestFirst(): Comparator<LedgerEntry> = LedgerNewestFirstComparator()
