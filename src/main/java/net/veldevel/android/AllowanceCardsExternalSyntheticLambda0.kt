/*
 * Holds two Longs and a State so that a later composable call can pass them to
 * enterpriseAllowanceLambda21.
 */
package net.veldevel.android

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

class AllowanceCardsExternalSyntheticLambda0(
    val first: Long,
    val state: State<*>,
    val second: Long,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? =
        enterpriseAllowanceLambda21(first, state, second, composer, changed)
}
