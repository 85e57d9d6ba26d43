package net.veldevel.android

/**
 * Maps a lazy list index to the key of the item at that index.
 */
internal class BlockKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
  (Int) -> Any? {
  /**
   * Index must be within items, or List.get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? =
    key(items[index])
}
