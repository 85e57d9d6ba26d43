package net.veldevel.android.update

/** A gateway that never reports a release. */
object NoReleases : ReleaseGateway {
    /**
     * Always reports no android release and an empty page.
     */
    override fun latest(beta: Boolean) = ReleaseInfo(android = null, page = "")
}
