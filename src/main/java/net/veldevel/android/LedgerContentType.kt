package net.veldevel.android

/** Maps an item index to the content type of the item at that index. */
internal class LedgerContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Returns the content type of items[index]; for example, index = 0 reads the first item.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
