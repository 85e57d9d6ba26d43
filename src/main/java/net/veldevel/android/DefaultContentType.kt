/*
 * A content-type function that returns null for every item.
 */
package net.veldevel.android

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
      return null
    }
  }
