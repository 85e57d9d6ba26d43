package net.veldevel.policy

/**
 * Secrets for a hysteria2 plugin-options string: a required certificate SPKI
 * SHA-256 pin and an optional Salamander obfs password. Both are operator
 * credentials, so [toString] redacts them.
 */
@Suppress("DataClassCouldBeClass")
class HysteriaOptions(val spkiSha256: String, val salamanderPassword: String? = null) {
    override fun toString() = "HysteriaOptions(redacted)"

    companion object {
        val SALAMANDER_PASSWORD = Regex("")
    }
}
