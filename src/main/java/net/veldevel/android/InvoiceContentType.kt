package net.veldevel.android

/** Maps an item index to the content type of the item at that index. */
internal class InvoiceContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * p1 must index into items; for example, p1 = 2 reads items[2].
   */
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
