package net.veldevel.android

/** Default item key: none. */
internal object LedgerNullKey : (Any?) -> Nothing? {
  /**
   * A null key makes the lazy list fall back to positional keys.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
