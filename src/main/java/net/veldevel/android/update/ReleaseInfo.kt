/*
 * A gateway's latest-release answer: an entry that is null when there is none, plus a page string.
 */
package net.veldevel.android.update

class ReleaseInfo(val android: ReleaseEntry?, val page: String)
