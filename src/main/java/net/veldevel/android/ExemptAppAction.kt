/*
 * Calls onExemptApp with the stored package name and false each time it is invoked.
 */
package net.veldevel.android

internal class ExemptAppAction(
  private val onExemptApp: (String, Boolean) -> Unit,
  private val packageName: String,
) : () -> Unit {
  override fun invoke() {
    this.onExemptApp(this.packageName, false)
  }
}
