/*
 * Lists the pages the account screens can show.
 */
package net.veldevel.android

internal enum class AccountPage { HOME, PLANS, WALLET, INVOICE, REDEEM, USAGE, DEVICES, INFO, PAYMENTS, CREDITS, TURQUOISE }
