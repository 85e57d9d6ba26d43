package net.veldevel.android

/** Maps an item index to the content type of the item at that index. */
internal class InvoiceContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * index must index into items; for example, index = 2 reads items[2].
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
