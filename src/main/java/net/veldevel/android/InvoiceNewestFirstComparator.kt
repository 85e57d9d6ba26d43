package net.veldevel.android

import java.util.Comparator

import kotlin.comparisons.compareValues

import net.veldevel.android.subscription.Invoice

/** Orders invoices newest first. */
public class InvoiceNewestFirstComparator<T> : Comparator<T> {
  /**
   * Swapping b and a puts the later createdAt first; a non-Invoice argument throws on the cast.
   */
  override fun compare(a: T, b: T): Int = compareValues((b as Invoice).createdAt, (a as Invoice).createdAt)
}

/** Newest-first order of the wallet's invoices. */
internal fun invoiceNewestFirst(): Comparator<Invoice> = InvoiceNewestFirstComparator()
