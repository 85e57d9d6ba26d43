package net.veldevel.android.account

import java.util.Base64

/**
 * Native password authentication calls from the `sangopaque` library, plus
 * base64 helpers for their payloads.
 */
object Opaque {
    /** True when the native library could be loaded. */
    val available: Boolean by lazy {
        // Loaded at most once; a load error gives false instead of throwing.
        runCatching { System.loadLibrary("sangopaque") }.isSuccess
    }

    /** The handle to keep for the finish call plus the request to send. */
    class Started(val handle: ByteArray, val request: ByteArray)

    /** Splits a start result into its 8-byte handle and the request that follows. */
    fun split(packed: ByteArray?): Started? {
        /**
         * At exactly 8 bytes there is no request, so null. A 40-byte result gives an 8-byte handle
         * and a 32-byte request.
         */
        if (packed == null || packed.size <= 8) return null
        return Started(packed.copyOfRange(0, 8), packed.copyOfRange(8, packed.size))
    }

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Throws IllegalArgumentException on text that is not standard base64.
     */
    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

    /**
     * Calling these when available is false throws UnsatisfiedLinkError.
     */
    @JvmStatic external fun registerStart(password: String): ByteArray?
    @JvmStatic external fun registerFinish(handle: ByteArray, password: String, response: ByteArray): ByteArray?
    @JvmStatic external fun loginStart(password: String): ByteArray?
    @JvmStatic external fun loginFinish(handle: ByteArray, password: String, response: ByteArray): ByteArray?
}
