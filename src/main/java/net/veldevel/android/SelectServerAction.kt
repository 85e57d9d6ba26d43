/*
 * Forwards a server string to AppModel.selectServer as a one-argument function.
 */
package net.veldevel.android

class SelectServerAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(server: String) {
        model.selectServer(server)
    }
}
