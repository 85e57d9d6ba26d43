/*
 * A key function that ignores its item and always returns null.
 */
package net.veldevel.android

internal object BlockNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
