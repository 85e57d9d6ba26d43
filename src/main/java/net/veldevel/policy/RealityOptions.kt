package net.veldevel.policy

/** Options of a Reality profile. */
class RealityOptions(
    /** Reality public key. */
    val publicKey: String,
    /** Reality short id. */
    val shortId: String,
) {
    /** Keep the keys out of logs. */
    override fun toString() = "RealityOptions(redacted)"
}
