package net.veldevel.android

/** Default item key: none. */
internal object InvoiceNullKey : (Any?) -> Nothing? {
  /**
   * A null key leaves the lazy list to key items by position.
   */
  override fun invoke(item: Any?): Nothing? = null
}
