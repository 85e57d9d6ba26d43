/*
 * Checks under Robolectric that a string, plurals, drawables, a font and a view id resolve through
 * R to the expected values and entry names.
 */
package net.veldevel.android

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resource apk that aapt builds carries every id of R.java at its pinned value. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun stringsPluralsFontsAndDrawablesResolveThroughR() {
        val res = context.resources
        assertEquals("VeldeVel", context.getString(R.string.app_name))
        // Counts 3 and 1 pick different plural forms; the count is passed a second time as the
        // format argument.
        assertEquals("Up to 3 devices", res.getQuantityString(R.plurals.seats_limit, 3, 3))
        assertEquals("Up to 1 device", res.getQuantityString(R.plurals.seats_limit, 1, 1))
        // The entry name keeps the trailing underscore of import_.
        assertEquals("import_", res.getResourceEntryName(R.string.import_))
        assertNotNull(res.getDrawable(R.drawable.ic_direct_only, null))
        assertNotNull(res.getDrawable(R.drawable.ic_stone, null))
        // getFont returns null when the font cannot be loaded, which the check below rejects.
        val font: Typeface? = ResourcesCompat.getFont(context, R.font.koodak)
        assertNotNull(font)
        assertEquals("widget_power_button", res.getResourceEntryName(R.id.widget_power_button))
    }
}
