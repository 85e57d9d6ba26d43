/*
 * Adapts a per-device key function to an index by looking up items[index].
 */
package net.veldevel.android

import net.veldevel.android.account.DeviceItem

private class DevicesItemsKey(
	private val key: (DeviceItem) -> Any?,
	private val items: List<DeviceItem>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
