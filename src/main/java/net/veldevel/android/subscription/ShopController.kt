/*
 * Merges one invoice into a list, replacing by id or prepending.
 */
package net.veldevel.android.subscription

/** Replace the invoice with this id if present (in place), else add it to the front. */
private fun List<Invoice>.upsert(invoice: Invoice): List<Invoice> {
    // Every entry sharing the id is replaced and list order is kept.
    return if (any { it.id == invoice.id }) map { if (it.id == invoice.id) invoice else it }
    else listOf(invoice) + this
}
