/*
 * Forwards an IndirectMode and a routing string, in that order, to AppModel.setIndirectRouting.
 */
package net.veldevel.android

import net.veldevel.policy.IndirectMode

class SetIndirectRoutingAction(private val model: AppModel) : (IndirectMode, String) -> Unit {
    override fun invoke(mode: IndirectMode, routing: String) {
        model.setIndirectRouting(mode, routing)
    }
}
