/*
 * Gives Compose a typeface, loaded synchronously from bundled font resources, for a requested
 * weight. Loader chooses the bold or regular Latin resource from that weight. Below API 29 it
 * returns one font chosen by the first locale; from API 29 it returns a typeface whose fallback
 * chain adds the koodak resource. awaitLoad reuses the blocking path, so both loading routes give
 * the same typeface.
 */
package net.veldevel.android

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build
import androidx.annotation.FontRes
import androidx.annotation.RequiresApi
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat

/**
 * Resolves a nominal weight to a Comic Relief face that stays Comic Relief
 * for Latin glyphs but gets the bundled Koodak glyphs for Persian text.
 *
 * On API 29+ this builds a Typeface.CustomFallbackBuilder: Comic Relief first,
 * Koodak as fallback — Android picks the first font that has each glyph, so Latin
 * renders Comic Relief while Persian glyphs fall through to Koodak.
 * Below API 29 Koodak is used for a Persian locale, Comic Relief otherwise.
 */
class SangScriptFont(override val weight: FontWeight) : AndroidFont(
    FontLoadingStrategy.Blocking,
    Loader,
) {

    /**
     * Every instance reports Normal style; instances differ only in weight.
     */
    override val style: FontStyle = FontStyle.Normal

    object Loader : AndroidFont.TypefaceLoader {

        override fun loadBlocking(context: Context, font: AndroidFont): Typeface {
            val weight = font.weight.weight
            // Weights of 700 (Bold) or more pick the bold file. For example, SemiBold at 600 gets
            // comic_relief_regular.
            val comicRes = if (weight >= FontWeight.Bold.weight) R.font.comic_relief_bold
                else R.font.comic_relief_regular
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Only the first configured locale is checked. If getFont returns null,
                // Typeface.DEFAULT is used instead.
                return ResourcesCompat.getFont(
                    context,
                    if (context.resources.configuration.locales[0].language == "fa") R.font.koodak
                        else comicRes,
                ) ?: Typeface.DEFAULT
            }
            return fontWithFallback(context, comicRes, weight)
        }

        /**
         * Font, FontFamily.Builder and CustomFallbackBuilder exist only from API 29, which is why
         * loadBlocking checks the SDK version before calling this.
         */
        @RequiresApi(Build.VERSION_CODES.Q)
        private fun fontWithFallback(context: Context, @FontRes latin: Int, weight: Int): Typeface {
            fun family(@FontRes res: Int) = FontFamily.Builder(
                Font.Builder(context.resources, res).build()
            ).build()
            return Typeface.CustomFallbackBuilder(family(latin))
                .addCustomFallback(family(R.font.koodak))
                // Match the requested weight across both families.
                .setStyle(
                    android.graphics.fonts.FontStyle(weight, android.graphics.fonts.FontStyle.FONT_SLANT_UPRIGHT)
                )
                .build()
        }

        /**
         * Nothing suspends here: the typeface is built on the calling coroutine's thread.
         */
        override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface =
            loadBlocking(context, font)
    }
}
