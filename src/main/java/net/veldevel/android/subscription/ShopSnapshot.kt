package net.veldevel.android.subscription

/** Shop data fetched together; each piece can fail on its own. */
data class ShopSnapshot(
    val catalog: Result<Catalog>,
    val currencies: Result<List<Currency>>,
    val methods: Result<List<PayMethod>>,
    val invoices: Result<List<Invoice>>,
    val ledger: Result<List<LedgerEntry>>
) {
    /** The errors of every piece that failed. */
    val failures: List<Throwable>
        get() = listOfNotNull(
            catalog.exceptionOrNull(),
            currencies.exceptionOrNull(),
            methods.exceptionOrNull(),
            invoices.exceptionOrNull(),
            ledger.exceptionOrNull()
        )
}
