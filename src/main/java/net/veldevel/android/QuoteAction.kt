package net.veldevel.android

/**
 * Argument order is kept exactly as `quote` expects it.
 */
private class QuoteAction(private val model: AppModel) : (Int, Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int, third: Int) = model.quote(first, second, third)
}
