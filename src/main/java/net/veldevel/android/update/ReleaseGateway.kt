package net.veldevel.android.update

/** Release lookup boundary for sideloaded-app updates. */
interface ReleaseGateway {
    /** Latest release for the given channel; [ReleaseInfo.android] is null when there is none. */
    fun latest(beta: Boolean = false): ReleaseInfo
}
