package net.veldevel.android

/** Maps an item index to the key of the item at that index. */
internal class WalletItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Throws IndexOutOfBoundsException unless index is in 0 until items.size.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
