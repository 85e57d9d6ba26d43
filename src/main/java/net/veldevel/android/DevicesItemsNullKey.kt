/*
 * Function object that ignores its argument and always returns null.
 */
package net.veldevel.android

private data object DevicesItemsNullKey : (Any?) -> Void? {
	override fun invoke(item: Any?): Void? = null
}
