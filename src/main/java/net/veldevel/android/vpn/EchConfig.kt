/*
 * Finds the ECH config list published in the HTTPS DNS record of a fixed host and caches it in
 * private preferences. get resolves it, first over a non-VPN internet network and then over the
 * default network, and stores any fresh result; adopt stores a value the caller supplies instead.
 * fetch sends the raw HTTPS query and hands the reply to parse, which walks the DNS message by
 * hand using readU16 and skipName. Both get and adopt write the same preference key, so whichever
 * ran last decides what a failed lookup falls back to.
 */
package net.veldevel.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CancellationSignal
import android.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object EchConfig {

    private const val HOST = "api.vpn.example"
    /**
     * DNS record type for HTTPS records, and below it the SvcParam key for ech inside such a
     * record.
     */
    private const val TYPE_HTTPS = 65
    private const val KEY_ECH = 5

    /**
     * Returns the ECH config list and whether it was freshly resolved;
     * falls back to the last stored value when resolution fails.
     */
    fun get(context: Context): Pair<String?, Boolean> {
        val store = context.getSharedPreferences("sang_ech", Context.MODE_PRIVATE)
        // A null network makes DnsResolver use the default network, so the second attempt runs
        // only when the first yields nothing; a thrown exception also ends as null and falls
        // through to the cached value.
        val fetched = runCatching { fetch(physical(context)) ?: fetch(null) }.getOrNull()
        if (fetched != null) {
            store.edit().putString("config", fetched).apply()
            return fetched to true
        }
        return store.getString("config", null) to false
    }

    fun adopt(context: Context, keys: String) {
        // Invalid Base64 makes decode throw, which runCatching turns into null and an early
        // return; a decoded value shorter than 5 bytes is also ignored, so the stored config stays
        // unchanged.
        val valid = runCatching { Base64.decode(keys, Base64.DEFAULT) }
            .getOrNull()
            ?.let { it.size >= 5 }
            ?: return
        if (!valid) return
        context.getSharedPreferences("sang_ech", Context.MODE_PRIVATE)
            .edit().putString("config", keys).apply()
    }

    /** First non-VPN network with internet capability. */
    @Suppress("DEPRECATION")
    private fun physical(context: Context): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        return manager.allNetworks.firstOrNull {
            // Networks whose capabilities are unavailable are skipped; if none qualifies the
            // result is null, which fetch passes on as the default network.
            val caps = manager.getNetworkCapabilities(it) ?: return@firstOrNull false
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    private fun fetch(network: Network?): String? {
        // DnsResolver exists only from API 29, so older devices get null here and get falls back
        // to the stored value.
        if (Build.VERSION.SDK_INT < 29) return null
        val latch = CountDownLatch(1)
        var answer: ByteArray? = null
        val pool = Executors.newSingleThreadExecutor()
        val cancel = CancellationSignal()
        try {
            DnsResolver.getInstance().rawQuery(
                network, HOST, DnsResolver.CLASS_IN, TYPE_HTTPS,
                DnsResolver.FLAG_EMPTY, pool, cancel,
                object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(result: ByteArray, rcode: Int) {
                        // Only a NOERROR reply (rcode 0) is kept, but every outcome, errors
                        // included, releases the latch.
                        if (rcode == 0) answer = result
                        latch.countDown()
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        latch.countDown()
                    }
                }
            )
            // Waits at most 3 seconds; on timeout answer stays null, and the finally block cancels
            // the query and stops the callback thread.
            latch.await(3, TimeUnit.SECONDS)
        } finally {
            cancel.cancel()
            pool.shutdownNow()
        }
        return answer?.let { parse(it) }
    }

    /** Extracts the "ech" SvcParam from an HTTPS record in a raw DNS response. */
    internal fun parse(message: ByteArray): String? {
        return runCatching {
            // Skip the header and the question section.
            var pos = 12
            // QDCOUNT is at offset 4 and ANCOUNT at offset 6 of the 12-byte header; each question
            // is a name plus 2 bytes of type and 2 bytes of class.
            repeat(readU16(message, 4)) {
                pos = skipName(message, pos) + 4
            }
            var start = pos
            repeat(readU16(message, 6)) {
                start = skipName(message, start)
                val type = readU16(message, start)
                // After the owner name come type (2), class (2) and TTL (4), so RDLENGTH is at
                // start + 8 and RDATA begins at start + 10; the 2-byte SvcPriority puts TargetName
                // at start + 12.
                val rdLen = readU16(message, start + 8)
                val rdStart = start + 10
                if (type == TYPE_HTTPS) {
                    // Skip SvcPriority and TargetName, then walk the SvcParams.
                    var param = skipName(message, start + 12)
                    // Each SvcParam is a 2-byte key and a 2-byte length followed by its value; the
                    // loop stops once a full key and length no longer fit inside this record's
                    // RDATA.
                    while (param + 4 <= rdStart + rdLen) {
                        val key = readU16(message, param)
                        val length = readU16(message, param + 2)
                        if (key == KEY_ECH) {
                            // This return leaves parse directly with the first ech value found;
                            // any read past the array end throws, and runCatching maps that to
                            // null.
                            return Base64.encodeToString(
                                message.copyOfRange(param + 4, param + 4 + length),
                                Base64.NO_WRAP,
                            )
                        }
                        param += 4 + length
                    }
                }
                // Answers of other types are stepped over using their RDLENGTH.
                start = rdStart + rdLen
            }
            null
        }.getOrNull()
    }

    /**
     * Big-endian unsigned 16-bit read: bytes 0x01, 0x02 give 258.
     */
    private fun readU16(b: ByteArray, pos: Int): Int =
        ((b[pos].toInt() and 0xff) shl 8) or (b[pos + 1].toInt() and 0xff)

    /** Returns the offset just past a DNS name, handling compression pointers. */
    private fun skipName(b: ByteArray, pos: Int): Int {
        var p = pos
        while (true) {
            // Example: bytes 3 a p i 0 return pos + 5; a byte with the top two bits set is a
            // compression pointer, which ends the name in 2 bytes without being followed.
            val len = b[p].toInt() and 0xff
            when {
                len == 0 -> return p + 1
                len and 0xc0 == 0xc0 -> return p + 2
                else -> p += 1 + len
            }
        }
    }
}
