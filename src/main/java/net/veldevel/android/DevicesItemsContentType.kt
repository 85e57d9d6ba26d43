/*
 * Adapts a per-device content type function to an index lookup; an index outside items throws
 * IndexOutOfBoundsException.
 */
package net.veldevel.android

import net.veldevel.android.account.DeviceItem

private class DevicesItemsContentType(
	private val contentType: (DeviceItem) -> Any?,
	private val items: List<DeviceItem>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
