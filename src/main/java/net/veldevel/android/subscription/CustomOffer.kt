package net.veldevel.android.subscription

// Build-your-own offer: data volume in steps of stepGb, seats, periods and discount tiers.
data class CustomOffer(
    val minGb: Int, val maxGb: Int, val stepGb: Int,
    val minSeats: Int, val maxSeats: Int, val includedSeats: Int,
    val months: List<Int>,
    val discountsPct: Map<Int, Double>,
    val sangPerStep: Long,            // monthly sang per step up to cheapUpToGb
    val cheapUpToGb: Int,
    val sangPerStepAfter: Long,       // monthly sang per step beyond cheapUpToGb
    val sangPerExtraSeat: Long,
) {
    /**
     * Empty when minGb exceeds maxGb, which makes clampGb throw.
     */
    val gbOptions: List<Int>
        get() = generateSequence(minGb) { it + stepGb }.takeWhile { it <= maxGb }.toList()

    val seatOptions: List<Int>
        get() = (minSeats..maxSeats).toList()

    fun clampGb(value: Int): Int {
        // Clamps to the last option rather than maxGb, then snaps down to the step grid: min 10,
        // step 20, value 45 gives 30.
        val c = value.coerceIn(minGb, gbOptions.last())
        return minGb + ((c - minGb) / stepGb) * stepGb
    }

    fun clampSeats(value: Int): Int = value.coerceIn(minSeats, maxSeats)

    // Monthly sang for a specific (gb, seats): the cheap rate up to cheapUpToGb, then
    // sangPerStepAfter, plus seats beyond the included ones.
    fun monthlySang(gb: Int, seats: Int): Long {
        // Partial steps round up, so 25 GB at step 10 is 3 steps.
        val steps = (gb + stepGb - 1) / stepGb
        // A cheapUpToGb of 0 prices every step at sangPerStepAfter.
        val cheapSteps = if (cheapUpToGb > 0) minOf(steps, cheapUpToGb / stepGb) else 0
        val dataCost = cheapSteps * sangPerStep + (steps - cheapSteps) * sangPerStepAfter
        return dataCost + maxOf(0, seats - includedSeats) * sangPerExtraSeat
    }

    // Linear model at the cheap step rate for every step.
    fun baselineMonthlySang(gb: Int, seats: Int): Long =
        ((gb + stepGb - 1) / stepGb) * sangPerStep + maxOf(0, seats - includedSeats) * sangPerExtraSeat
}
