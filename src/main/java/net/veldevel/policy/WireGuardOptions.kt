package net.veldevel.policy

class WireGuardOptions(
    /** Public key of the peer. */
    val nodePublicKey: String,
    /** Preshared key. */
    val presharedKey: String,
    /** Private key of the client. */
    val privateKey: String,
    /** Client address in the tunnel. */
    val address: String,
    /** Where the peer's UDP endpoint is. */
    val endpointHost: String,
    val endpointPort: Int,
    val mtu: Int,
    /** Optional IPv6 client address in the tunnel. */
    val address6: String? = null,
) {
    // Not a data class, so the keys don't leak through toString.
    override fun toString(): String = "WireGuardOptions(redacted)"

    /**
     * Inclusive on both ends, e.g. 1500 is allowed and 1501 isn't. The constructor doesn't check
     * mtu against it.
     */
    companion object {
        /** Allowed MTU range. */
        val MTU = 1280..1500
    }
}
