package net.veldevel.android

/** Default item key: none. */
internal object LedgerNullKey : (Any?) -> Nothing? {
  /**
   * A null key makes the lazy list fall back to positional keys.
   */
  override fun invoke(item: Any?): Nothing? = null
}
