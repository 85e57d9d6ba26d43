/*
 * Looks up the item at an index and returns its content type through the supplied function.
 */
package net.veldevel.android

class AppItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: MutableList<Any>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
