/*
 * Pairs a display label with an optional key and code.
 */
package net.veldevel.android

class CoinOption(val key: String?, val code: String?, val label: String)
