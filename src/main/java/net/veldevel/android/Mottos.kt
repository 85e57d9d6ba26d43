/*
 * Holds the current motto as a string resource ID in Compose state, so composables that read it
 * recompose when it rotates. Also splits text into user-perceived character boundaries for a given
 * locale.
 */
package net.veldevel.android

import android.icu.text.BreakIterator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

const val MottoTextSize = 22
const val MottoTypingDuration = 1000L
const val MottoTypingDelay = 100L

object Mottos {
    private val all = listOf(
        R.string.motto_pro_vpn,
        R.string.motto_connect_pros,
        R.string.motto_connect_pro,
        R.string.motto_free,
    )

    var current by mutableIntStateOf(all.random())
        private set

    /**
     * Removing current first guarantees a change, so with four entries one of the other three is
     * picked.
     */
    fun rotate() {
        current = (all - current).random()
    }
}

/**
 * Returns 0 followed by each character break offset, so "a👍b" gives [0, 1, 3, 4] and empty text
 * gives [0].
 */
fun mottoCharacterEnds(
    text: String,
    locale: Locale,
): List<Int> {
    val characters = BreakIterator.getCharacterInstance(locale)
    characters.setText(text)
    return buildList {
        add(0)
        var next = characters.next()
        while (next != BreakIterator.DONE) {
            add(next)
            next = characters.next()
        }
    }
}
