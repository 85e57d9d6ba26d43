/*
 * Builds constant catalog, user, session, currency and invoice objects for the subscription
 * screens. previewSession embeds previewUser, and the other values are independent of each other.
 */
package net.veldevel.android

import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountUser
import net.veldevel.android.subscription.Catalog
import net.veldevel.android.subscription.Currency
import net.veldevel.android.subscription.CustomOffer
import net.veldevel.android.subscription.Invoice
import net.veldevel.android.subscription.Plan
import net.veldevel.android.subscription.PlanPrice

// Sample data for previews of the subscription screens.
val previewCatalog = Catalog(
    plans = listOf(
        Plan(
            "free", "Free", 0, null,
            listOf(PlanPrice(1, 0, 0.0)),
        ),
        Plan(
            "starter", "Starter", 20e9.toLong(), 2,
            listOf(PlanPrice(1, 20, 0.0), PlanPrice(3, 55, 8.3), PlanPrice(12, 210, 12.5)),
        ),
        Plan(
            "pro", "Pro", 100e9.toLong(), 5,
            listOf(PlanPrice(1, 80, 0.0), PlanPrice(3, 216, 10.0), PlanPrice(12, 768, 20.0)),
        ),
    ),
    custom = CustomOffer(
        20,
        500,
        20,
        5,
        15,
        5,
        listOf(1, 3, 12),
        mapOf(1 to 0.0, 3 to 5.0, 12 to 7.0),
        5,
        80,
        4,
        3,
    ),
)

/**
 * Byte sizes are written as Double literals and truncated with toLong, so 20e9 becomes
 * 20,000,000,000. The plan id and seats repeat the starter plan's values in the catalog
 * (20e9 and 2).
 */
val previewUser = AccountUser(
    id = "preview", username = "preview", nickname = "preview", sang = 120,
    quota = 20e9.toLong(), used = 4e9.toLong(), expiresAt = 4_000_000_000, email = "",
    planId = "starter",
    seats = 2,
)

/**
 * expiresAt is Long.MAX_VALUE, the largest Long, so no real timestamp exceeds it.
 */
val previewSession = AccountSession(
    token = "",
    expiresAt = Long.MAX_VALUE,
    user = previewUser,
    servers = emptyList(),
    selectedId = null,
)

/**
 * Holds one fiat entry and one crypto entry, so both kinds appear. The trailing amounts are
 * strings, not numbers.
 */
val previewCurrencies = listOf(
    Currency("USD", "fiat", "US Dollar", "20"),
    Currency("BTC", "crypto", "Bitcoin", "1000000"),
)

/**
 * The uri embeds the same address and amount as the address and amount fields. With
 * seenConfirmations 1 of requiredConfirmations 3, the invoice is shown partly confirmed.
 */
val previewInvoice = Invoice(
    id = "11111111-2222-3333-4444-555555555555",
    chain = "BTC",
    sangAmount = 200,
    amount = "0.00020000",
    sangPerUnit = "1000000",
    address = "bc1qexampleaddress00000000000000000000000",
    status = "pending",
    expiresAt = 1_900_000_000,
    createdAt = 4_000_000_000,
    txid = "tx",
    seenConfirmations = 1,
    requiredConfirmations = 3,
    uri = "bitcoin:bc1qexampleaddress00000000000000000000000?amount=0.00020000",
)
