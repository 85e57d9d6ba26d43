/*
 * Holds one release's version string with a string-to-string map of its files.
 */
package net.veldevel.android.update

class ReleaseEntry(val version: String, val files: Map<String, String>)
