package net.veldevel.android

/** Maps an item index to the content type of the item at that index. */
internal class LedgerContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Returns the content type of items[p1]; for example, p1 = 0 reads the first item.
   */
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
