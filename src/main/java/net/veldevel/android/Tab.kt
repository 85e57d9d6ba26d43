/*
 * List of the main tabs, each holding its title string resource id.
 */
package net.veldevel.android

internal enum class Tab(val title: Int) {
    HOME(R.string.home),
    SERVERS(R.string.servers),
    SPEED_TEST(R.string.speed_test_title),
    ACCOUNT(R.string.account),
    SETTINGS(R.string.settings),
}
