package net.veldevel.policy

/**
 * A line-speed cap, in kilobits per second for each direction.
 */
data class LineSpeed(
    /** Kilobits/s the DOWNLINK is capped at. */
    val downKbps: Int = 0,
    /** Kilobits/s the UPLINK is capped at. */
    val upKbps: Int = 0,
) {
    init {
        // Zero is allowed in either direction. A negative cap or one above MAX_KBPS throws
        // IllegalArgumentException when the object is built.
        require(downKbps in 0..MAX_KBPS && upKbps in 0..MAX_KBPS)
    }

    /**
     * engineRate(2_000) returns 2 whole megabits, while engineRate(1_500) returns -1_500, so a
     * negative result marks a kilobit value. Zero stays 0.
     */
    companion object {
        /** Upper bound for either direction: one Gbit/s. */
        const val MAX_KBPS = 1_000_000

        /** The caps offered for selection, in kilobits per second. */
        val CHOICES = listOf(
            0, 64, 128, 192, 256, 384, 512, 768,
            1_000, 1_500, 2_000, 3_000, 4_000, 5_000, 8_000, 10_000,
            20_000, 50_000, 100_000, 200_000, 500_000, MAX_KBPS,
        )

        /**
         * The rate handed to the engine: whole megabits when the cap divides evenly,
         * otherwise the kilobit value negated.
         */
        fun engineRate(kbps: Int): Int =
            if (kbps % 1000 == 0) kbps / 1000 else -kbps
    }
}
