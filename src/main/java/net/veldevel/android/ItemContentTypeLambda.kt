/*
 * Turns an item-to-content-type function into an index-based one over the given list.
 */
package net.veldevel.android

/** Content-type function over [items]. */
class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
