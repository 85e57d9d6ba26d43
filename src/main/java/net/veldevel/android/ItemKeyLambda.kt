/*
 * Maps an index to the key of the list item at that index.
 */
package net.veldevel.android

/** Key function over [items]. */
class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
